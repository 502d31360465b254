package dev.j_a.ide.lsp.lsp4j

/**
 * The sequence of the work done progress tokens that a client creates for its requests.
 */
class IntWorkDoneSequence
