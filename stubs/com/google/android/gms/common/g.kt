// Stand-in for Play services' holder of one value.
package com.google.android.gms.common

class g(@JvmField val a: Any?)
