package cymenia

/** What the CymeNia component was built from: its parent component. */
class CymeNiaDependencies(val parent: Any)
