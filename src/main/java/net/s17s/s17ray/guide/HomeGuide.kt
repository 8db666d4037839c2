package net.s17s.s17ray.guide

/** The main screen's home guide; the screen keeps a field of this type and shows its guides through GuideBuilder. */
class HomeGuide
