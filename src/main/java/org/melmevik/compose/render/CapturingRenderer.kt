package org.melmevik.compose.render

/**
 * A [PolyRenderer] whose output can be cut into segments and appended again, so a graphics layer
 * can replay what it drew while nothing it depends on has changed.
 */
class CapturingRenderer : PolyRenderer() {
    private class Segment(val owner: CapturingRenderer, val commands: List<Command>)

    /** The position in the output that [since] counts from. */
    fun mark(): Any = commands.size

    /** The commands drawn since [mark], as a segment. */
    fun since(mark: Any): Any = Segment(this, commands.subList(mark as Int, commands.size).toList())

    fun append(segment: Any) { commands += (segment as Segment).commands }

    /** Whether [segment] is one this renderer made. */
    fun valid(segment: Any): Boolean = segment is Segment && segment.owner === this

    /** The current transform, alpha and clip. */
    fun saveState(): Any = state

    fun restoreState(state: Any) { this.state = state as State }

    fun stateKey(): Any = state

    /** Whether the current transform, alpha and clip equal those of [key]. */
    fun sameState(key: Any): Boolean {
        val k = key as State
        return k.alpha == state.alpha && k.m.contentEquals(state.m) && k.clip.size == state.clip.size &&
            k.clip.zip(state.clip).all { (a, b) -> a.size == b.size && a.zip(b).all { (x, y) -> x.contentEquals(y) } }
    }
}
