package com.lanvirel.sfx100;

/**
 * Implemented by Client; it holds no members.
 */
interface Constants {
}
