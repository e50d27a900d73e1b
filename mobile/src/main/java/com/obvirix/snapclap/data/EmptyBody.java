package com.obvirix.snapclap.data;

/**
 * Model for empty body
 */
public final class EmptyBody {
}
