/*
 * Holds a private log tag constant for this file.
 */
@file:JvmName("MayakResumeKt")

package org.amnezia.vpn

private const val TAG = "MayakResume"
