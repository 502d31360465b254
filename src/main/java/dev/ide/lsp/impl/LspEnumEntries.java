/*
 * Holds shared Kotlin EnumEntries lists for four LSP4J enums. Each list is built once, when the
 * class loads, from the enum's values() in declaration order, so callers can iterate or index it
 * without copying a values array each time.
 */
package dev.ide.lsp.impl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.DiagnosticTag;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.SymbolTag;

final public class LspEnumEntries {
    public static final EnumEntries<SymbolKind> symbolKindEntries = EnumEntriesKt.enumEntries(SymbolKind.values());
    public static final EnumEntries<CompletionItemKind> completionItemKindEntries = EnumEntriesKt.enumEntries(CompletionItemKind.values());
    public static final EnumEntries<SymbolTag> symbolTagEntries = EnumEntriesKt.enumEntries(SymbolTag.values());
    public static final EnumEntries<DiagnosticTag> diagnosticTagEntries = EnumEntriesKt.enumEntries(DiagnosticTag.values());
}
