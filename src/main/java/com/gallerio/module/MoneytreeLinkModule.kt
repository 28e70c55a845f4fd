/*
 * Defines a module that a serializable factory builds from an Android Context and link
 * configuration; the module may expose a lifecycle plugin, or null.
 */
package com.gallerio.module

import android.content.Context
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.listener.LifecycleListenerPlugin
import java.io.Serializable

public interface MoneytreeLinkModule {
    /**
     * Because Factory extends Serializable, implementations must keep only serializable fields or
     * serializing them will fail.
     */
    public interface Factory: Serializable {
        public fun create(context: Context, config: MoneytreeLinkConfiguration): MoneytreeLinkModule
    }

    /**
     * A plugin that can interface with the module.
     */
    public val plugin: LifecycleListenerPlugin?
}
