/*
 * Each entry lists the SystemIDs it covers, one apiece except ARCADE, so anything built from
 * ARCADE's list spans two stored systemId values, "fbneo" and "mame2003plus".
 */
package com.pelreno.lemuroid.lib.library

/**
 * The systems as the user sees them: arcade games run on either arcade core.
 */
enum class MetaSystemID(val systemIDs: List<SystemID>) {
    NES(listOf(SystemID.NES)),
    SNES(listOf(SystemID.SNES)),
    GENESIS(listOf(SystemID.GENESIS)),
    GB(listOf(SystemID.GB)),
    GBC(listOf(SystemID.GBC)),
    GBA(listOf(SystemID.GBA)),
    N64(listOf(SystemID.N64)),
    SMS(listOf(SystemID.SMS)),
    GG(listOf(SystemID.GG)),
    PSP(listOf(SystemID.PSP)),
    PSX(listOf(SystemID.PSX)),
    NDS(listOf(SystemID.NDS)),
    ATARI2600(listOf(SystemID.ATARI2600)),
    ARCADE(listOf(SystemID.FBNEO, SystemID.MAME2003PLUS))
}
