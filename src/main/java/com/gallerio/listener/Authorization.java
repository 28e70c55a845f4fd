/*
 * Callback for authorization that delivers a non-null token string on success, or an exception on
 * failure.
 */
package com.gallerio.listener;

import androidx.annotation.NonNull;

import com.gallerio.MoneytreeLinkException;

public class Authorization {

  public interface OnCompletionListener {
    void onSuccess(@NonNull String token);

    void onError(@NonNull MoneytreeLinkException exception);
  }

}
