package com.velsazo.engines

import com.github.unidbg.Module
import com.github.unidbg.Symbol
import com.github.unidbg.linux.LinuxModule

/** The defined symbols of a loaded module's dynamic symbol table (unidbg 0.9.8 has no such list). */
val Module.exportedSymbols: List<Symbol>
    get() {
        val table = (this as? LinuxModule)?.elfFile?.dynamicSymbolTableSection ?: return emptyList()
        return (0 until table.numberOfSymbols).mapNotNull { i ->
            val elf = table.getELFSymbol(i)
            if (elf.isUndef || elf.name.isNullOrBlank()) null else findSymbolByName(elf.name, false)
        }
    }
