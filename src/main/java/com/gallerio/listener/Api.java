/*
 * One callback for API calls, reporting either a success with no value or a failure exception.
 */
package com.gallerio.listener;

import androidx.annotation.NonNull;

import com.gallerio.MoneytreeLinkException;

public class Api {

  public interface OnCompletionListener {
    void onSuccess();

    void onError(@NonNull MoneytreeLinkException exception);
  }

}
