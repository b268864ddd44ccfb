package classifiers

/** A class, type alias or type parameter, as the renderer names it. */
interface Classifier
