package com.jalrazo.alertacampo.domain

/**
 * Maps organization error strings received over the wire to codes; fromWireValue needs an exact
 * match and returns null for null or unknown input.
 */
enum class OrganizationErrorCode(val wireValue: String) {
    INVALID("alertiguard_organization_invalid"),
    UNKNOWN("alertiguard_organization_unknown"),
    INACTIVE("alertiguard_organization_inactive");

    companion object {
        fun fromWireValue(value: String?): OrganizationErrorCode? =
            entries.firstOrNull { it.wireValue == value }
    }
}
