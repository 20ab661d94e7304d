/*
 * Holds a program focus together with a mutable list of programs as one result.
 */
package de.alvenor.videoapp.programs.network

import de.alvenor.videoapp.programs.vos.ProgramFocusVO
import de.alvenor.videoapp.programs.vos.ProgramVO

class ProgramFocusResult(val programFocusVO: ProgramFocusVO, val programVOs: MutableList<ProgramVO>)
