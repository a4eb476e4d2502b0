package com.daltavio.server

/** Snapshot del lienzo. */
data class DrawingSnapshot(val dataUrl: String)
