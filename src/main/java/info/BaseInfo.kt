package info

/** Base of the app's info entries. */
abstract class BaseInfo
