/*
 * Maps file extensions to systems for the library scan, and stored database names back to systems.
 * Each lookup scans the fixed list in order and returns the first match.
 */
package com.pelreno.lemuroid.lib.library

/**
 * A system with the ROM file extensions the library scan records for it.
 */
data class GameSystem(val id: SystemID, val fileExtensions: List<String>) {

    companion object {
        /**
         * MAME2003PLUS has no extensions, so the scan never assigns it, and zip files always go to
         * FBNEO.
         */
        private val systems = listOf(
            GameSystem(SystemID.NES, listOf("nes")),
            GameSystem(SystemID.SNES, listOf("smc", "sfc")),
            GameSystem(SystemID.GENESIS, listOf("gen", "smd", "md")),
            GameSystem(SystemID.GB, listOf("gb")),
            GameSystem(SystemID.GBC, listOf("gbc")),
            GameSystem(SystemID.GBA, listOf("gba")),
            GameSystem(SystemID.N64, listOf("n64", "z64")),
            GameSystem(SystemID.SMS, listOf("sms")),
            GameSystem(SystemID.GG, listOf("gg")),
            GameSystem(SystemID.PSP, listOf("iso", "cso")),
            GameSystem(SystemID.PSX, listOf("pbp", "chd", "cue")),
            GameSystem(SystemID.NDS, listOf("nds")),
            GameSystem(SystemID.ATARI2600, listOf("a26")),
            GameSystem(SystemID.FBNEO, listOf("zip")),
            GameSystem(SystemID.MAME2003PLUS, emptyList())
        )

        /**
         * Throws NoSuchElementException when no system has that dbname.
         */
        fun findById(dbname: String): GameSystem = systems.first { it.id.dbname == dbname }

        /**
         * Expects a lowercased extension without the dot, such as "sfc" for SNES, and returns null
         * when nothing matches.
         */
        fun findByFileExtension(extension: String): GameSystem? = systems.firstOrNull { extension in it.fileExtensions }
    }
}
