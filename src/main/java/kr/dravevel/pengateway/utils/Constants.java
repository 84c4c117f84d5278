package kr.dravevel.pengateway.utils;

/**
 * Shared constants of the gateway's components.
 */
public interface Constants {
}
