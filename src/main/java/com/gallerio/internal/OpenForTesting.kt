package com.gallerio.internal

/**
 * Marks a class that tests may subclass.
 */
annotation class OpenForTesting
