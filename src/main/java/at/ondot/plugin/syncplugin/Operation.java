/*
 * Operation names for ModuleHandler.processShipments, matched after lowercasing.
 */
package at.ondot.plugin.syncplugin;

enum Operation {
    insert,
    update,
    delete
}
