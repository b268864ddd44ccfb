package Q6

import java.io.File

/** The files of one crash session, and its exit info. */
interface g_2 {
    fun B(): File?
    fun E(): File?
    fun H(): File?
    fun c(): File?
    fun d(): File?
    fun l(): File?
    fun n(): W6.q0_2?
}
