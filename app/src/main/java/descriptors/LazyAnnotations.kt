/*
 * Computes the annotation list once, on first access, through the storage manager's lazy value.
 * isEmpty and iteration then both read that same cached list.
 */
package descriptors

import annotations.AnnotationDescriptor
import annotations.Annotations
import storage.StorageManager

open class LazyAnnotations(storageManager: StorageManager, compute: () -> List<AnnotationDescriptor>) : Annotations {
  private val storage = storageManager.createLazyValue(compute)
  private val annotations by storage

  override fun isEmpty(): Boolean {
    return annotations.isEmpty()
  }

  /**
   * Declared final, so subclasses cannot change how annotations are iterated.
   */
  final override fun iterator(): Iterator<AnnotationDescriptor> {
    return annotations.iterator()
  }
}
