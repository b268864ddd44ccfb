package rmnimpl

import ads.tracking.NoOpAdListener
import rmn.Rmn

/** RMN before it is configured (or with no marketplace): every call reaches the not-initialised listener. */
class EmptyRmn : Rmn by RmnSdk.Calls(NoOpAdListener(), { it.run() })
