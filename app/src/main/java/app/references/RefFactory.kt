package app.references

import app.leaks.LeakHandler

/** Makes refs that report leaks to [leakHandler]. */
class RefFactory(@JvmField val leakHandler: LeakHandler)
