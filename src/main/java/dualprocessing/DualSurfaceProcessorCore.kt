package dualprocessing

import processing.SurfaceProcessorCore

/** The processor of the dual node: the same contract as the single one. */
class DualSurfaceProcessorCore : SurfaceProcessorCore()
