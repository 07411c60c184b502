/** Native graphics for every test here: the card is drawn with real pixels, and all tests share one sandbox. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package ru.zenrivo.board;

import org.robolectric.annotation.GraphicsMode;
