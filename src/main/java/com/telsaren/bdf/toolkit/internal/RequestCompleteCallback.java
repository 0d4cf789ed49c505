package com.telsaren.bdf.toolkit.internal;

// used to notify that a snapshot or recovery request has finished
@FunctionalInterface
interface RequestCompleteCallback
{
  /**
   * error is null when all expected messages arrived.
   */
  void handleRequestComplete(String topic, long messageCount, String error);
}
