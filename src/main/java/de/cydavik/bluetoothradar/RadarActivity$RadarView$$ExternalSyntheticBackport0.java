/*
 * Declares an empty final class in the radar package, with no members.
 */
package de.cydavik.bluetoothradar;

public final class RadarActivity$RadarView$$ExternalSyntheticBackport0 {
}
