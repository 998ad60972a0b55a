package com.pelrivo.breakingpush.console;

/**
 * The type Console base.
 */
public abstract class ConsoleBase {
}
