package com.gallerio.internal

import android.net.Uri

/**
 * @see Uri.Builder.appendQueryParameter
 */
internal fun Uri.Builder.notNullAppendQueryParameter(name: String, value: String?): Uri.Builder {
    // A null value adds no parameter at all, rather than an empty or "null" one.
    return if (value == null) this else appendQueryParameter(name, value)
}

internal fun Uri.Builder.appendPairListAsQueryParameters(pairs: List<Pair<String, String>>): Uri.Builder {
    // Pairs are appended in list order. Duplicate names produce repeated parameters, not
    // replacements.
    pairs.forEach{ appendPairAsQueryParameter(it) }
    return this
}

/**
 * @see Uri.Builder.appendQueryParameter
 */
internal fun Uri.Builder.appendPairAsQueryParameter(pair: Pair<String, String>?): Uri.Builder {
    return if (pair == null) this else appendQueryParameter(pair.first, pair.second)
}

/**
 * @see Uri.Builder.appendEncodedPath
 */
internal fun Uri.Builder.notNullAppendEncodedPath(value: String?): Uri.Builder {
    // A null path leaves the URL at the authority root. The value is appended as already encoded.
    return if (value == null) this else appendEncodedPath(value)
}
