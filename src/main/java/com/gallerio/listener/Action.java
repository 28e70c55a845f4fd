/*
 * Callback interfaces for actions that report either a success carrying no value or a failure
 * carrying an exception.
 */
package com.gallerio.listener;

import androidx.annotation.NonNull;

import com.gallerio.MoneytreeLinkException;

public class Action {

  /**
   * Extends both single-outcome listeners, so one object can be passed where either is expected
   * and must handle both.
   */
  public interface OnCompletionListener extends OnSuccessListener, OnErrorListener {

    @Override
    void onSuccess();

    @Override
    void onError(@NonNull MoneytreeLinkException exception);
  }

  public interface OnErrorListener {
    void onError(@NonNull MoneytreeLinkException exception);
  }

  public interface OnSuccessListener {
    void onSuccess();
  }

}
