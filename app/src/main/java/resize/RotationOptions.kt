package resize

/** How a decoded image is rotated: [rotation] in degrees, or -1 to follow the image's metadata. */
class RotationOptions(@JvmField val rotation: Int) {
    companion object {
        @JvmField
        val USE_IMAGE_METADATA = RotationOptions(-1)
    }
}
