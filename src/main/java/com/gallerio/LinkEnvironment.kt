package com.gallerio

/**
 * The account server environment the SDK talks to.
 */
enum class LinkEnvironment {
    /**
     * Also selects the environment for MyAccountClient. The configuration defaults to Production.
     */
    Staging,
    Production,
}
