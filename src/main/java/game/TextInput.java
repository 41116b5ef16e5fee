/*
 * Queues key presses (kind 0) and releases (kind 1) as kind and character events in a 60-slot
 * ring, which a reader drains with nextChar. Digit, star and hash keys map to their own
 * characters; other codes go through Mid.keyToAction, where '\b' means no character. In multi-tap
 * mode, digit presses edit text directly by cycling through the letters parsed from the
 * '^'-separated key table, and releases are dropped. Most entry points are synchronized on the
 * instance.
 */
package game;

import z.playw.sh.Mid;

public final class TextInput
{
  /**
   * Kind of the event last returned by nextChar: 0 for a press, 1 for a release.
   */
  public byte          kind;
  public char          currentChar;
  private int          lastKeyIndex   = -1;
  private char[][]     keyTable;
  public boolean       enabled        = true;
  public boolean       releaseEnabled = true;
  /**
   * Read and write indices into kinds and chars. hasChar records whether unread events remain,
   * because equal indices alone can't tell an empty ring from a full one.
   */
  private short        readPos;
  private short        writePos;
  private byte[]       kinds;
  private char[]       chars;
  public boolean       hasChar        = false;
  private boolean      multiTap       = false;
  private int          maxLength      = 0;
  public StringBuffer  text;
  private int          cycleIndex     = 0;
  private long         lastKeyTime;

  public TextInput(String s)
  {
    parseKeyTable(s);
  }

  /**
   * Splits the string on '^' into rows for keys 0-9; a row "abc" at index 2 becomes {'a', 'b',
   * 'c'}. A null entry gives an empty row, so that key adds nothing in multi-tap mode.
   */
  private void parseKeyTable(String s)
  {
    char[][] ac = new char[10][];
    String[] as = GameCanvas.split(s, '^');
    for (int i = 0; i < ac.length; i++)
    {
      String s1;
      if ((s1 = as[i]) != null)
      {
        ac[i] = new char[s1.length()];
        for (int j = 0; j < s1.length(); j++)
        {
          ac[i][j] = s1.charAt(j);
        }

      } else
      {
        ac[i] = new char[0];
      }
    }

    allocate(ac, 60);
    multiTap = false;
    cycleIndex = 0;
    text = null;
  }

  /**
   * Discards every unread event by moving the reader up to the writer.
   */
  public final synchronized void resetRead()
  {
    readPos = writePos;
    hasChar = false;
  }

  private void allocate(char[][] ac, int i)
  {
    keyTable = ac;
    writePos = 0;
    readPos = 0;
    kinds = new byte[i];
    chars = new char[i];
    hasChar = false;
  }

  /**
   * Returns '\b' when the ring is empty and leaves kind and currentChar as they were for the
   * previous event.
   */
  public final synchronized char nextChar()
  {
    if (!hasChar)
    {
      return '\b';
    } else
    {
      kind = kinds[readPos];
      currentChar = chars[readPos];
      advanceRead();
      return currentChar;
    }
  }

  public final synchronized void pressKey(int i)
  {
    if (!enabled)
    {
      return;
    }
    if (multiTap)
    {
      pressMultiKey(i);
      return;
    }
    char c;
    int index;
    if ((index = keyToIndex(i)) != -1)
    {
      // Digit, star and hash keys map straight to their own characters; other codes go through
      // Mid.keyToAction.
      c = "0123456789*#".charAt(index);
    } else
    {
      if ((c = Mid.keyToAction(i)) == '\b')
      {
        return;
      }
    }
    push((byte)0, c);
  }

  public final synchronized void releaseKey(int i)
  {
    char c;
    int index;
    // The bitwise or evaluates both flags; releases are refused while disabled or in multi-tap mode.
    if (!releaseEnabled | multiTap)
    {
      return;
    }
    if ((index = keyToIndex(i)) != -1)
    {
      c = "0123456789*#".charAt(index);
    } else
    {
      if ((c = Mid.keyToAction(i)) == '\b')
      {
        return;
      }
    }
    push((byte)1, c);
  }

  private synchronized void pressMultiKey(int i)
  {
    int index;
    if ((index = keyToIndex(i)) != -1)
    {
      cycleKey(index);
    } else
    {
      char c;
      if ((c = Mid.keyToAction(i)) != '\b')
      {
        push((byte)0, c);
      }
    }
  }

  private static int keyToIndex(int i)
  {
    switch (i)
    {
      case '0':
        return 0;

      case '1':
        return 1;

      case '2':
        return 2;

      case '3':
        return 3;

      case '4':
        return 4;

      case '5':
        return 5;

      case '6':
        return 6;

      case '7':
        return 7;

      case '8':
        return 8;

      case '9':
        return 9;

      case '*':
        return 10;

      case '#':
        return 11;
    }
    return -1;
  }

  // multi-tap entry: repeated presses of the same key within a second cycle through its letters
  private void cycleKey(int i)
  {
    long l = System.currentTimeMillis();
    if (i >= 0 && i < keyTable.length)
    {
      if (keyTable[i].length > 0)
      {
        // For the row "abc", three presses less than a second apart give a, then b replacing a,
        // then c. A fourth press gives a again because cycleIndex wraps at the row length. A row
        // with a single letter never cycles.
        if (i == lastKeyIndex && lastKeyTime + 1000L > l && keyTable[i].length > 1)
        {
          deleteLast();
          cycleIndex = (cycleIndex + 1) % keyTable[i].length;
        } else
        {
          cycleIndex = 0;
          // When text is already at maxLength, its last character is dropped so the new letter
          // takes its place.
          if (text.length() >= maxLength)
          {
            text.deleteCharAt(maxLength - 1);
          }
        }
        text.append(keyTable[i][cycleIndex]);
        lastKeyTime = l;
        lastKeyIndex = i;
      }
    }
  }

  private void deleteLast()
  {
    if (text.length() > 0)
    {
      text.deleteCharAt(text.length() - 1);
    }
  }

  /**
   * Stores the event at writePos and wraps to slot 0 after the last slot.
   */
  public final void push(byte byte0, char c)
  {
    kinds[writePos] = byte0;
    chars[writePos] = c;
    writePos++;
    if (writePos == chars.length)
    {
      writePos = 0;
    }
    hasChar = true;
  }

  /**
   * Clears hasChar once the reader catches up with the writer.
   */
  private void advanceRead()
  {
    readPos++;
    if (readPos == chars.length)
    {
      readPos = 0;
    }
    hasChar = readPos != writePos;
  }
}
