package com.google.firebase.messaging

/** A piece of messaging work whose result completes a task. */
fun interface q_2 {
    @Throws(Exception::class)
    fun b(): Any?
}
