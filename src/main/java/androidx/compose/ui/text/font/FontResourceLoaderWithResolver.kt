package androidx.compose.ui.text.font

/**
 * A font resource loader that also resolves font families.
 */
interface FontResourceLoaderWithResolver {
    val fontFamilyResolver: FontFamily.Resolver
}
