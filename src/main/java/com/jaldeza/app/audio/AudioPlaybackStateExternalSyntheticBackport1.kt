/*
 * Declares another empty class with no members in this package.
 */
package com.jaldeza.app.audio

class AudioPlaybackStateExternalSyntheticBackport1
