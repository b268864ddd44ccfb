package app.rollouts

/** The rollouts active in a config. */
class RolloutsSnapshot(@JvmField val rollouts: Set<Any?>)
