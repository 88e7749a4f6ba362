/** The tests read pixels and write pictures, so Robolectric draws for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package jp.melnevan.android.cardmaker;

import org.robolectric.annotation.GraphicsMode;
