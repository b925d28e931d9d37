/*
 * Abstract base for Transform implementations that adds no members.
 */
package com.talretor.onyxcamera.ui.transform;

public abstract class BaseTransform implements Transform {
}
