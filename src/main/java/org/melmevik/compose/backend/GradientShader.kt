package org.melmevik.compose.backend

import org.melmevik.compose.render.PolyGradient

/** A shader that paints the gradient [brush]. */
class GradientShader(val brush: PolyGradient)
