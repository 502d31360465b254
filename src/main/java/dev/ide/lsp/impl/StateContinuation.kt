package dev.ide.lsp.impl
