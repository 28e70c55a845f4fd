/*
 * Holds optional type, group and search filters, which can only be built through Builder.
 */
package com.gallerio

/**
 * Filters for the vault's services page.
 */
class VaultOpenServicesOptions private constructor(
    val type: String?,
    val group: String?,
    val search: String?,
) {
    /**
     * Each setter returns the builder for chaining. Unset filters stay null, and build can be
     * called more than once.
     */
    class Builder {
        private var type: String? = null
        private var group: String? = null
        private var search: String? = null

        fun type(type: String?) = apply { this.type = type }

        fun group(group: String?) = apply { this.group = group }

        fun search(search: String?) = apply { this.search = search }

        fun build() = VaultOpenServicesOptions(type, group, search)
    }
}
