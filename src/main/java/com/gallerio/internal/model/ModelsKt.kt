package com.gallerio.internal.model
