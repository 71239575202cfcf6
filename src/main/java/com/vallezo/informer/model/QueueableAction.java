package com.vallezo.informer.model;

/**
 * An action the client's queue runs in the background.
 */
public interface QueueableAction {
}
