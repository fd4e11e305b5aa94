/*
 * Holds a permission type with its grant flag; toString labels the flag isGranted.
 */
package controllers

data class Permission(val type: PermissionType, private var granted: Boolean){

    override fun toString(): String {
        return "Permission(type=$type, isGranted=$granted)"
    }
}
