// Stand-in for Play services' holder of one value.
package com.google.android.gms.common

class ValueHolder(@JvmField val value: Any?)
