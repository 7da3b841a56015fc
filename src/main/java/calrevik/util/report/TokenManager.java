/*
 * Splits a character stream into numbered token kinds. getNextToken asks the stream to begin a
 * token and runs the literal matcher starting at moveStringLiteralDfa0. That matcher hands the
 * token to moveNfa whenever no fixed literal can explain the next character. Both engines record
 * the best match so far in matchedKind and matchedPos, and the longer match wins. getNextToken
 * then backs the stream up to the end of that match and drops kinds whose tokenMask bit is clear.
 * It builds each returned token with fillToken. The scratch arrays, curChar and the match fields
 * are per-instance state, so one instance lexes one stream at a time, and reInit rewinds them for
 * a new stream.
 */
package calrevik.util.report;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Only one lexical state, DEFAULT at index 0, exists, so every method here runs in the same state
 * whatever lexState says.
 */
public class TokenManager implements NodeConstants {
    /**
     * Destination for diagnostic output; defaults to standard output and can be replaced through
     * setDebugStream.
     */
    public PrintStream debugStream = System.out;
    /**
     * Read by canMove for characters whose high byte is not 0: the word is chosen by the top two
     * bits of the high byte and the bit by its low six bits. Every bit is set except bit 0 of the
     * first word, and high byte 0 never reaches this table, so every character from 256 up passes.
     */
    static final long[] nonAsciiMaskA = {
            0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
    };
    /**
     * Read by canMove for codes 128 to 255, indexed by (c & 0xff) >> 6, which is 2 or 3 for those
     * codes; both of those words are all ones, so each code in that range passes.
     */
    static final long[] nonAsciiMaskB = {
            0x0000000000000000L, 0x0000000000000000L, 0xffffffffffffffffL, 0xffffffffffffffffL
    };
    /**
     * Flat lists of NFA states that addStatesRange and addStatesRangeChecked copy by index span.
     * Span 0..2 yields states 1, 2 and 13. Span 3..10 yields the eight states 25, 12, 45, 63, 81,
     * 100, 121 and 141 that start state 15 opens on '<'. Each two-entry span from 11..12 up to
     * 29..30 pairs a state that loops on spaces with the state that follows it.
     */
    static final int[] nextStates = {
            1, 2, 13, 25, 12, 45, 63, 81, 100, 121,
            141, 17, 18, 27, 35, 29, 30, 47, 55, 49,
            50, 65, 73, 67, 68, 83, 91, 85, 86, 104, 105,
    };
    /**
     * Fixed text for each kind whose image never varies, indexed by kind. A null entry means
     * fillToken copies the matched text from the stream instead. Entry 0, used for the
     * end-of-input token, is the empty string.
     */
    public static final String[] literalImages = {
            "", null, null, null, null, "\"", ",", "<", ">", null,
            "\">", "\r\n", "\n", null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            ".",
    };
    /**
     * Names of the lexical states, indexed by state number; its single entry is why switchTo
     * accepts only 0.
     */
    public static final String[] lexStateNames = {
            "DEFAULT",
    };
    // Kinds that are returned as tokens; the kinds in skipMask are skipped.
    static final long[] tokenMask = {0x7fffffffe1L,};
    /**
     * Bits 1 to 4 are set, which are exactly the low kinds whose bits tokenMask leaves clear. Kind
     * 1 is a tab, 2 a carriage return followed by a tab, 3 a space and 4 a lone carriage return,
     * as assigned in moveStringLiteralDfa0 and moveStringLiteralDfa1. getNextToken decides by
     * tokenMask alone.
     */
    static final long[] skipMask = {0x1eL,};
    /**
     * Source of characters. Every readChar made during matching advances it, so the characters
     * read past the end of the match must be returned with backup in getNextToken.
     */
    protected CharStream inputStream;
    /**
     * For each NFA state, the round in which addState last queued it; a state stamped with the
     * current round is already in the next set and is not added again. The array covers states 0
     * to 141, which are the only values addState receives.
     */
    private final int[] rounds = new int[142];
    /**
     * Two halves of 142 slots each. moveNfa reads the current states from one half, downward from
     * i to start, while writing the next states into the other half from newStateCount. It swaps
     * the halves after every character.
     */
    private final int[] stateSet = new int[2 * 142];
    /**
     * Character under examination. Every readChar result lands here, so after a failed attempt it
     * holds the last character read, which the error path in getNextToken reports.
     */
    protected char curChar;
    /**
     * Current lexical state; it stays 0 because switchTo throws for any other value.
     */
    int lexState = 0;
    /**
     * State restored by reInit(CharStream).
     */
    int defaultLexState = 0;
    /**
     * Write index into stateSet for the next state set; moveNfa starts it at 142, and its swap
     * step flips it between 0 and 142.
     */
    int newStateCount;
    /**
     * Bumped once per character in moveNfa so the rounds table never needs clearing between
     * characters; resetRounds restarts it before it can reach Integer.MAX_VALUE and wrap.
     */
    int round;
    /**
     * Zero-based offset, from the token start, of the last character of the best match so far; the
     * match length is matchedPos + 1.
     */
    int matchedPos;
    /**
     * Kind of the best match so far. 0x7fffffff is the no-match value that getNextToken sets
     * before each attempt and tests afterwards.
     */
    int matchedKind;

    public void setDebugStream(PrintStream ds) {
        this.debugStream = ds;
    }

    /**
     * Chooses the NFA state to resume in when the literal matcher stops at offset pos with
     * candidate kinds still set in active; returns -1 when no NFA state applies. The states match
     * what the literal path itself uses: candidates for kinds 1, 3 and 12 map to 14, 143 and 142,
     * the same states moveStringLiteralDfa0 passes for a tab, a space and a line feed.
     */
    private final int stopStringLiteralDfa(int pos, long active) {
        switch (pos) {
            case 0:
                // Bits 2, 4 and 11, the kinds a carriage return begins, resume in state 0, which
                // waits for a line feed.
                if ((active & 0x814L) != 0L) {
                    return 0;
                }
                if ((active & 0x2L) != 0L) {
                    return 14;
                }
                // Besides choosing state 14, the state that repeats kind 37, this branch records
                // kind 37 directly as the match.
                if ((active & 0x4000000000L) != 0L) {
                    matchedKind = 37;
                    return 14;
                }
                // This set equals the one moveStringLiteralDfa0 passes after '<' plus bit 7, and
                // it resumes in state 25, one of the states start state 15 opens on '<'.
                if ((active & 0x198b9fe280L) != 0L) {
                    return 25;
                }
                if ((active & 0x1000L) != 0L) {
                    return 142;
                }
                if ((active & 0x8L) != 0L) {
                    return 143;
                }
                return -1;
            // From offset 1 on, only candidates whose prefix the NFA also tracks can resume there.
            // Kinds 24 and 32 (bits 0x1000000 and 0x100000000) step down the chain 24, 23, 118,
            // 117, 116. From offset 6 only kind 32 remains, continuing through 115, 114, 101 and
            // 144.
            case 1:
                if ((active & 0x101000000L) != 0L) {
                    return 24;
                }
                // Kind 11, a carriage return plus a line feed, resumes like a plain line feed in
                // state 142.
                if ((active & 0x800L) != 0L) {
                    return 142;
                }
                return -1;
            case 2:
                if ((active & 0x101000000L) != 0L) {
                    return 23;
                }
                return -1;
            case 3:
                if ((active & 0x101000000L) != 0L) {
                    return 118;
                }
                return -1;
            case 4:
                if ((active & 0x101000000L) != 0L) {
                    return 117;
                }
                return -1;
            case 5:
                if ((active & 0x101000000L) != 0L) {
                    return 116;
                }
                return -1;
            case 6:
                if ((active & 0x100000000L) != 0L) {
                    return 115;
                }
                return -1;
            case 7:
                if ((active & 0x100000000L) != 0L) {
                    return 114;
                }
                return -1;
            case 8:
                if ((active & 0x100000000L) != 0L) {
                    return 101;
                }
                return -1;
            case 9:
                if ((active & 0x100000000L) != 0L) {
                    // State 144 exists only as a resume point; moveNfa gives it the space
                    // transitions of both 123 and 102.
                    return 144;
                }
                return -1;
            default:
                return -1;
        }

    }

    /**
     * Hands the rest of the token to the NFA when the literal matcher fails at offset pos + 1.
     * curChar already holds that character, so the NFA starts there, and its return value, the
     * count of characters read, becomes the result. Example: after '<' and a letter, a third
     * character no literal expects calls this with pos 1, and moveNfa starts at offset 2.
     */
    private final int stopThenStartNfa(int pos, long active) {
        return moveNfa(stopStringLiteralDfa(pos, active), pos + 1);

    }

    /**
     * Ends on a literal whose last character sits at offset pos, without reading further. The
     * result pos + 1 is the number of characters consumed, so getNextToken has nothing to back up.
     * Example: ',' at offset 0 records kind 6 and returns 1.
     */
    private final int stopAtPos(int pos, int kind) {
        matchedKind = kind;
        matchedPos = pos;
        return pos + 1;
    }

    /**
     * Records a literal match at pos but keeps reading, because the NFA from state may accept a
     * longer token starting with the same characters. moveNfa overwrites matchedKind and
     * matchedPos only if it accepts something. If the stream ends, the literal stands with pos + 1
     * characters read.
     */
    private final int stopAtPosAndStartNfa(int pos, int kind, int state) {
        matchedKind = kind;
        matchedPos = pos;
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            return pos + 1;
        }
        return moveNfa(state, pos + 1);
    }

    /**
     * Dispatches on the first character of a token. Characters that form a literal alone or begin
     * one go down the literal path; all others go to the NFA at start state 15, offset 0. The
     * returned count of characters read is what getNextToken compares with matchedPos to decide
     * how far to back up.
     */
    private final int moveStringLiteralDfa0() {
        switch (curChar) {
            // A tab (code 9) is kind 1; state 14 is still given the following characters and may
            // replace it with a longer match.
            case 9:
                return stopAtPosAndStartNfa(0, 1, 14);
            case 10:
                return stopAtPosAndStartNfa(0, 12, 142);
            // A carriage return (13) is kind 4 on its own. Bits 2 and 11 keep open the
            // two-character kinds it can begin: 2 with a following tab and 11 with a following
            // line feed.
            case 13:
                matchedKind = 4;
                return moveStringLiteralDfa1(0x804L);
            // A space (32) is kind 3, with state 143 allowed to continue past it.
            case 32:
                return stopAtPosAndStartNfa(0, 3, 143);
            // A double quote (34) is kind 5 alone, or kind 10 (bit 10) if '>' follows.
            case 34:
                matchedKind = 5;
                return moveStringLiteralDfa1(0x400L);
            // A comma (44) is kind 6 and '>' (62) kind 8; neither begins a longer token, so both
            // stop at once without reading ahead.
            case 44:
                return stopAtPos(0, 6);
            // A period (46) is kind 37 and continues in state 14, the state that keeps extending
            // kind 37.
            case 46:
                return stopAtPosAndStartNfa(0, 37, 14);
            // '<' (60) is kind 7 by itself; the mask holds every longer kind beginning with '<',
            // and the following methods narrow it one character at a time.
            case 60:
                matchedKind = 7;
                return moveStringLiteralDfa1(0x198b9fe200L);
            case 62:
                return stopAtPos(0, 8);
            default:
                // Any other first character, letters included, is matched by the NFA alone; if no
                // state accepts it, matchedKind stays at its sentinel and getNextToken reports an
                // error.
                return moveNfa(15, 0);
        }
    }

    /**
     * Reads the second character. If the stream ends, the first character's match stands and 1 is
     * returned as the count read. A character completing a two-character literal stops there. A
     * letter is accepted under both its upper- and lower-case code, such as 67 and 99, and narrows
     * the candidates. Anything else falls back to the NFA at offset 1.
     */
    private final int moveStringLiteralDfa1(long active) {
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            // Only the possible change to matchedKind matters here; the chosen state is discarded
            // because no character remains to run it on.
            stopStringLiteralDfa(0, active);
            return 1;
        }
        switch (curChar) {
            case 9:
                if ((active & 0x4L) != 0L) {
                    return stopAtPos(1, 2);
                }
                break;
            case 10:
                // Line feed after a carriage return is kind 11, and state 142 may still extend it
                // like a plain line feed.
                if ((active & 0x800L) != 0L) {
                    return stopAtPosAndStartNfa(1, 11, 142);
                }
                break;
            case 47:
                // A '/' (47) passes its own mask onward; moveStringLiteralDfa2 intersects it with
                // active, so only kinds both live and spelled with '/' here survive.
                return moveStringLiteralDfa2(active, 0x8a800200L);
            case 62:
                if ((active & 0x400L) != 0L) {
                    return stopAtPos(1, 10);
                }
                break;
            case 67:
            case 99:
                return moveStringLiteralDfa2(active, 0x1800000000L);
            case 76:
            case 108:
                return moveStringLiteralDfa2(active, 0x101000000L);
            case 81:
            case 113:
                return moveStringLiteralDfa2(active, 0x7e000L);
            case 87:
            case 119:
                return moveStringLiteralDfa2(active, 0x180000L);
            default:
                break;
        }
        // Reached for a character no candidate accepts, and also for a terminator whose candidate
        // bit is clear in active.
        return stopThenStartNfa(0, active);
    }

    /**
     * Shared shape of steps 2 to 21: active &= old keeps the candidates that are still live and
     * accept the character just read. An empty result means none of them fits that character, so
     * the NFA takes over from the previous offset with the old set. Otherwise the next character
     * is read; end of input returns the count read so far, and a mismatch starts the NFA at the
     * current offset.
     */
    private final int moveStringLiteralDfa2(long old, long active) {
        // Example: after '<' and '/', old is 0x198b9fe200 and active 0x8a800200; the AND is
        // 0x8a800200, leaving kinds 9, 23, 25, 27 and 31.
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(0, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(1, active);
            return 2;
        }
        switch (curChar) {
            case 69:
            case 101:
                return moveStringLiteralDfa3(active, 0x180000L);
            case 73:
            case 105:
                return moveStringLiteralDfa3(active, 0x8000000L);
            case 76:
            case 108:
                return moveStringLiteralDfa3(active, 0x82000200L);
            case 79:
            case 111:
                return moveStringLiteralDfa3(active, 0x101000000L);
            case 83:
            case 115:
                return moveStringLiteralDfa3(active, 0x800000L);
            case 85:
            case 117:
                return moveStringLiteralDfa3(active, 0x180007e000L);
            default:
                break;
        }
        // Example: after "</" a space reaches here. stopStringLiteralDfa(1, 0x8a800200) finds no
        // state and returns -1, so moveNfa adds nothing and returns 3. With kind 7 still recorded
        // at offset 0, getNextToken returns just '<' and pushes two characters back.
        return stopThenStartNfa(1, active);
    }

    /**
     * Fourth character, offset 3. The survivors reached it through '<' followed by a letter or '/'
     * and then another letter, and each case narrows them again by a case-paired letter. End of
     * input returns 3, keeping whatever was recorded earlier.
     */
    private final int moveStringLiteralDfa3(long old, long active) {
        if (((active &= old)) == 0L) {
            // Uses offset 1 and the old set because the character at offset 2 fit none of the
            // surviving candidates.
            return stopThenStartNfa(1, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(2, active);
            return 3;
        }
        switch (curChar) {
            case 66:
            case 98:
                return moveStringLiteralDfa4(active, 0x180000L);
            case 69:
            case 101:
                return moveStringLiteralDfa4(active, 0x87e000L);
            case 70:
            case 102:
                return moveStringLiteralDfa4(active, 0x8000000L);
            case 79:
            case 111:
                return moveStringLiteralDfa4(active, 0x183000200L);
            case 82:
            case 114:
                return moveStringLiteralDfa4(active, 0x1800000000L);
            default:
                break;
        }
        return stopThenStartNfa(2, active);
    }

    /**
     * Offset 4. The exact code 95 has no case pair, and of the live kinds it keeps only kind 27
     * (bit 0x8000000).
     */
    private final int moveStringLiteralDfa4(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(2, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(3, active);
            return 4;
        }
        switch (curChar) {
            case 72:
            case 104:
                return moveStringLiteralDfa5(active, 0x80000L);
            case 79:
            case 111:
                return moveStringLiteralDfa5(active, 0x82000200L);
            case 80:
            case 112:
                return moveStringLiteralDfa5(active, 0x101900000L);
            case 82:
            case 114:
                return moveStringLiteralDfa5(active, 0x180007e000L);
            case 95:
                return moveStringLiteralDfa5(active, 0x8000000L);
            default:
                break;
        }
        return stopThenStartNfa(3, active);
    }

    /**
     * Offset 5. Here code 95 keeps kinds 24 and 32, the two that stopStringLiteralDfa can still
     * hand to the NFA.
     */
    private final int moveStringLiteralDfa5(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(3, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(4, active);
            return 5;
        }
        switch (curChar) {
            case 65:
            case 97:
                return moveStringLiteralDfa6(active, 0x8800000L);
            case 69:
            case 101:
                return moveStringLiteralDfa6(active, 0x1800000000L);
            case 79:
            case 111:
                return moveStringLiteralDfa6(active, 0x180000L);
            case 80:
            case 112:
                return moveStringLiteralDfa6(active, 0x82000200L);
            case 89:
            case 121:
                return moveStringLiteralDfa6(active, 0x7e000L);
            case 95:
                return moveStringLiteralDfa6(active, 0x101000000L);
            default:
                break;
        }
        return stopThenStartNfa(4, active);
    }

    /**
     * Offset 6 is the only continuation step where a space (32) belongs to a literal; it keeps
     * kinds 13 to 18, mask 0x7e000.
     */
    private final int moveStringLiteralDfa6(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(4, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(5, active);
            return 6;
        }
        switch (curChar) {
            case 32:
                return moveStringLiteralDfa7(active, 0x7e000L);
            case 62:
                // '>' here completes kind 9, a seven-character literal spanning offsets 0 to 6.
                if ((active & 0x200L) != 0L) {
                    return stopAtPos(6, 9);
                }
                break;
            case 65:
            case 97:
                return moveStringLiteralDfa7(active, 0x100000000L);
            case 78:
            case 110:
                return moveStringLiteralDfa7(active, 0x1800000000L);
            case 82:
            case 114:
                return moveStringLiteralDfa7(active, 0x1900000L);
            case 83:
            case 115:
                return moveStringLiteralDfa7(active, 0x80000L);
            case 84:
            case 116:
                return moveStringLiteralDfa7(active, 0x8000000L);
            case 95:
                return moveStringLiteralDfa7(active, 0x82000000L);
            default:
                break;
        }
        return stopThenStartNfa(5, active);
    }

    /**
     * Offset 7; one of the mask values passed on can cover both the kind 19/20 pair and the kind
     * 32 group, since their spellings share this character.
     */
    private final int moveStringLiteralDfa7(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(5, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(6, active);
            return 7;
        }
        switch (curChar) {
            case 65:
            case 97:
                return moveStringLiteralDfa8(active, 0x80800000L);
            case 68:
            case 100:
                return moveStringLiteralDfa8(active, 0x30000L);
            case 69:
            case 101:
                return moveStringLiteralDfa8(active, 0x1000000L);
            case 78:
            case 110:
                return moveStringLiteralDfa8(active, 0xe000L);
            case 82:
            case 114:
                return moveStringLiteralDfa8(active, 0x2000000L);
            case 84:
            case 116:
                return moveStringLiteralDfa8(active, 0x1908180000L);
            case 85:
            case 117:
                return moveStringLiteralDfa8(active, 0x40000L);
            default:
                break;
        }
        return stopThenStartNfa(6, active);
    }

    private final int moveStringLiteralDfa8(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(6, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(7, active);
            return 8;
        }
        switch (curChar) {
            case 62:
                // Kinds 19 and 20 parted at the character read in moveStringLiteralDfa4 under
                // different masks, so at most one bit is live here and the test order cannot
                // change the result; either way the token is nine characters.
                if ((active & 0x80000L) != 0L) {
                    return stopAtPos(8, 19);
                } else if ((active & 0x100000L) != 0L) {
                    return stopAtPos(8, 20);
                }
                break;
            case 65:
            case 97:
                return moveStringLiteralDfa9(active, 0x22000L);
            case 66:
            case 98:
                return moveStringLiteralDfa9(active, 0xc000L);
            case 69:
            case 101:
                return moveStringLiteralDfa9(active, 0x2010000L);
            case 73:
            case 105:
                return moveStringLiteralDfa9(active, 0x40000L);
            case 82:
            case 114:
                return moveStringLiteralDfa9(active, 0x8000000L);
            case 83:
            case 115:
                return moveStringLiteralDfa9(active, 0x1000000L);
            case 84:
            case 116:
                return moveStringLiteralDfa9(active, 0x180800000L);
            case 95:
                return moveStringLiteralDfa9(active, 0x1800000000L);
            default:
                break;
        }
        return stopThenStartNfa(7, active);
    }

    /**
     * Offset 9. Candidates that reach it have spelled ten characters of the same literal prefix.
     */
    private final int moveStringLiteralDfa9(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(7, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(8, active);
            return 9;
        }
        switch (curChar) {
            case 62:
                // Kind 24 ends here, ten characters long; its sibling kind 32 keeps going toward
                // the end of its literal.
                if ((active & 0x1000000L) != 0L) {
                    return stopAtPos(9, 24);
                }
                break;
            case 65:
            case 97:
                return moveStringLiteralDfa10(active, 0x1800000000L);
            case 68:
            case 100:
                return moveStringLiteralDfa10(active, 0x40000L);
            case 70:
            case 102:
                return moveStringLiteralDfa10(active, 0x10000L);
            case 77:
            case 109:
                return moveStringLiteralDfa10(active, 0x2000L);
            case 79:
            case 111:
                return moveStringLiteralDfa10(active, 0x800000L);
            case 82:
            case 114:
                return moveStringLiteralDfa10(active, 0x100000000L);
            case 83:
            case 115:
                return moveStringLiteralDfa10(active, 0x2000000L);
            case 84:
            case 116:
                return moveStringLiteralDfa10(active, 0x80020000L);
            case 95:
                return moveStringLiteralDfa10(active, 0x800c000L);
            default:
                break;
        }
        return stopThenStartNfa(8, active);
    }

    /**
     * Offset 10. A '>' here can end three different kinds, which diverged earlier, so at most one
     * of their bits is still set.
     */
    private final int moveStringLiteralDfa10(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(8, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(9, active);
            return 10;
        }
        switch (curChar) {
            case 62:
                // Kinds 18, 25 and 32 all end at offset 10, eleven characters long; the else-if
                // order matters only if more than one bit were live.
                if ((active & 0x40000L) != 0L) {
                    return stopAtPos(10, 18);
                } else if ((active & 0x2000000L) != 0L) {
                    return stopAtPos(10, 25);
                } else if ((active & 0x100000000L) != 0L) {
                    return stopAtPos(10, 32);
                }
                break;
            case 68:
            case 100:
                return moveStringLiteralDfa11(active, 0x8000000L);
            case 69:
            case 101:
                return moveStringLiteralDfa11(active, 0x22000L);
            case 73:
            case 105:
                return moveStringLiteralDfa11(active, 0x10000L);
            case 78:
            case 110:
                return moveStringLiteralDfa11(active, 0x8000L);
            case 82:
            case 114:
                return moveStringLiteralDfa11(active, 0x80804000L);
            case 84:
            case 116:
                return moveStringLiteralDfa11(active, 0x1800000000L);
            default:
                break;
        }
        return stopThenStartNfa(9, active);
    }

    /**
     * Offset 11; end of input here returns 11 with whatever shorter match was recorded earlier.
     */
    private final int moveStringLiteralDfa11(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(9, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(10, active);
            return 11;
        }
        switch (curChar) {
            case 62:
                // Kinds 13, 17, 23 and 31 end at offset 11, each twelve characters long.
                if ((active & 0x2000L) != 0L) {
                    return stopAtPos(11, 13);
                } else if ((active & 0x20000L) != 0L) {
                    return stopAtPos(11, 17);
                } else if ((active & 0x800000L) != 0L) {
                    return stopAtPos(11, 23);
                } else if ((active & 0x80000000L) != 0L) {
                    return stopAtPos(11, 31);
                }
                break;
            case 69:
            case 101:
                return moveStringLiteralDfa12(active, 0x800c000L);
            case 78:
            case 110:
                return moveStringLiteralDfa12(active, 0x10000L);
            case 84:
            case 116:
                return moveStringLiteralDfa12(active, 0x1800000000L);
            default:
                break;
        }
        return stopThenStartNfa(10, active);
    }

    /**
     * Offset 12. The live candidates differ by this character, so each case hands a single-kind or
     * two-kind mask onward.
     */
    private final int moveStringLiteralDfa12(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(10, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(11, active);
            return 12;
        }
        switch (curChar) {
            case 70:
            case 102:
                return moveStringLiteralDfa13(active, 0x8000000L);
            case 73:
            case 105:
                return moveStringLiteralDfa13(active, 0x10000L);
            case 82:
            case 114:
                return moveStringLiteralDfa13(active, 0x1800000000L);
            case 83:
            case 115:
                return moveStringLiteralDfa13(active, 0x4000L);
            case 87:
            case 119:
                return moveStringLiteralDfa13(active, 0x8000L);
            default:
                break;
        }
        return stopThenStartNfa(11, active);
    }

    /**
     * Offset 13; the exact code 95 keeps kinds 15, 35 and 36 together, while two case-paired
     * letters each keep one kind.
     */
    private final int moveStringLiteralDfa13(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(11, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(12, active);
            return 13;
        }
        switch (curChar) {
            case 62:
                // Kind 27 ends here, fourteen characters long.
                if ((active & 0x8000000L) != 0L) {
                    return stopAtPos(13, 27);
                }
                break;
            case 84:
            case 116:
                return moveStringLiteralDfa14(active, 0x10000L);
            case 85:
            case 117:
                return moveStringLiteralDfa14(active, 0x4000L);
            case 95:
                return moveStringLiteralDfa14(active, 0x1800008000L);
            default:
                break;
        }
        return stopThenStartNfa(12, active);
    }

    /**
     * Offset 14; from here each surviving candidate has its own letter, so every case narrows to a
     * single kind's bit.
     */
    private final int moveStringLiteralDfa14(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(12, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(13, active);
            return 14;
        }
        switch (curChar) {
            case 73:
            case 105:
                return moveStringLiteralDfa15(active, 0x10000L);
            case 76:
            case 108:
                return moveStringLiteralDfa15(active, 0x4000L);
            case 78:
            case 110:
                return moveStringLiteralDfa15(active, 0x800000000L);
            case 82:
            case 114:
                return moveStringLiteralDfa15(active, 0x8000L);
            case 86:
            case 118:
                return moveStringLiteralDfa15(active, 0x1000000000L);
            default:
                break;
        }
        return stopThenStartNfa(13, active);
    }

    private final int moveStringLiteralDfa15(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(13, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(14, active);
            return 15;
        }
        switch (curChar) {
            case 65:
            case 97:
                return moveStringLiteralDfa16(active, 0x1800000000L);
            case 69:
            case 101:
                return moveStringLiteralDfa16(active, 0x8000L);
            case 79:
            case 111:
                return moveStringLiteralDfa16(active, 0x10000L);
            case 84:
            case 116:
                return moveStringLiteralDfa16(active, 0x4000L);
            default:
                break;
        }
        return stopThenStartNfa(14, active);
    }

    /**
     * Offset 16, where kinds 14 and 16 take their last letter before the closing '>'.
     */
    private final int moveStringLiteralDfa16(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(14, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(15, active);
            return 16;
        }
        switch (curChar) {
            case 76:
            case 108:
                return moveStringLiteralDfa17(active, 0x1000000000L);
            case 77:
            case 109:
                return moveStringLiteralDfa17(active, 0x800000000L);
            case 78:
            case 110:
                return moveStringLiteralDfa17(active, 0x10000L);
            case 83:
            case 115:
                return moveStringLiteralDfa17(active, 0xc000L);
            default:
                break;
        }
        return stopThenStartNfa(15, active);
    }

    private final int moveStringLiteralDfa17(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(15, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(16, active);
            return 17;
        }
        switch (curChar) {
            case 62:
                // Kinds 14 and 16 end at offset 17, eighteen characters long.
                if ((active & 0x4000L) != 0L) {
                    return stopAtPos(17, 14);
                } else if ((active & 0x10000L) != 0L) {
                    return stopAtPos(17, 16);
                }
                break;
            case 69:
            case 101:
                return moveStringLiteralDfa18(active, 0x800000000L);
            case 85:
            case 117:
                return moveStringLiteralDfa18(active, 0x1000008000L);
            default:
                break;
        }
        return stopThenStartNfa(16, active);
    }

    private final int moveStringLiteralDfa18(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(16, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(17, active);
            return 18;
        }
        switch (curChar) {
            case 62:
                // Kind 35 ends at offset 18, nineteen characters long.
                if ((active & 0x800000000L) != 0L) {
                    return stopAtPos(18, 35);
                }
                break;
            case 69:
            case 101:
                return moveStringLiteralDfa19(active, 0x1000000000L);
            case 76:
            case 108:
                return moveStringLiteralDfa19(active, 0x8000L);
            default:
                break;
        }
        return stopThenStartNfa(17, active);
    }

    private final int moveStringLiteralDfa19(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(17, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(18, active);
            return 19;
        }
        switch (curChar) {
            case 62:
                // Kind 36 ends at offset 19, twenty characters long.
                if ((active & 0x1000000000L) != 0L) {
                    return stopAtPos(19, 36);
                }
                break;
            case 84:
            case 116:
                return moveStringLiteralDfa20(active, 0x8000L);
            default:
                break;
        }
        return stopThenStartNfa(18, active);
    }

    private final int moveStringLiteralDfa20(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(18, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(19, active);
            return 20;
        }
        switch (curChar) {
            case 83:
            case 115:
                return moveStringLiteralDfa21(active, 0x8000L);
            default:
                break;
        }
        return stopThenStartNfa(19, active);
    }

    /**
     * Last literal step: only kind 15 can still be live.
     */
    private final int moveStringLiteralDfa21(long old, long active) {
        if (((active &= old)) == 0L) {
            return stopThenStartNfa(19, old);
        }
        try {
            curChar = inputStream.readChar();
        } catch (IOException e) {
            stopStringLiteralDfa(20, active);
            return 21;
        }
        switch (curChar) {
            case 62:
                // '>' at offset 21 completes kind 15, the longest literal at 22 characters; any
                // other character passes the token to the NFA at offset 21.
                if ((active & 0x8000L) != 0L) {
                    return stopAtPos(21, 15);
                }
                break;
            default:
                break;
        }
        return stopThenStartNfa(20, active);
    }

    /**
     * Queues state for the next character at most once per round. The rounds stamp makes a second
     * add in the same round a no-op, so a state reachable by two paths is examined once.
     */
    private final void addState(int state) {
        if (rounds[state] != round) {
            stateSet[newStateCount++] = state;
            rounds[state] = round;
        }
    }

    /**
     * Appends nextStates[st] through nextStates[end] inclusive, without the duplicate check. The
     * do-while runs at least once, so st == end copies one entry. Example: (11, 12) appends 17 and
     * 18.
     */
    private final void addStatesRange(int st, int end) {
        do {
            stateSet[newStateCount++] = nextStates[st];
        } while (st++ != end);
    }

    /**
     * Queues two states with the duplicate check; the callers use it for a space-looping state and
     * its neighbour, which can be reached again on the next space.
     */
    private final void addStatePair(int st, int st2) {
        addState(st);
        addState(st2);
    }

    /**
     * Same span as addStatesRange but through addState, so states already queued this round are
     * skipped. Example: (0, 2) queues 1, 2 and 13 unless they are present.
     */
    private final void addStatesRangeChecked(int st, int end) {
        do {
            addState(nextStates[st]);
        } while (st++ != end);
    }

    // Runs the state machine for the non-literal tokens; the two halves of stateSet
    // hold the current and the next set of active states.
    private final int moveNfa(int startState, int curPos) {
        // Simulates the NFA from startState with curChar already at offset curPos, one character
        // per pass, until no state survives or the stream ends. It returns the number of
        // characters read, one past the last offset examined. An accepted kind is stored with its
        // offset, so a later, longer match replaces an earlier one, and a run that accepts nothing
        // leaves the caller's match alone.
        int kind = 0, mm = 0, high = 0, low = 0, start = 0;
        long m = 0L;
        // Next states go to the upper half, from slot 142; the single start state sits in slot 0
        // of the lower half and is read downward from i = 1 to start = 0.
        newStateCount = 142;
        int i = 1;
        stateSet[0] = startState;
        // Sentinel meaning no state has accepted the current character yet.
        kind = 0x7fffffff;
        while (true) {
            // A new round per character invalidates every rounds stamp at once; on reaching
            // Integer.MAX_VALUE the table is reset instead of letting the counter wrap.
            if (++round == 0x7fffffff) {
                resetRounds();
            }
            // Codes 0 to 63 map straight to bit positions of m, so each 64-bit constant below is a
            // set of such codes. For example, 0x100000400L has bits 10 and 32, which are line feed
            // and space.
            if (curChar < 64) {
                m = 1L << curChar;
                do {
                    // Each current state is popped from the top of the current half. A state whose
                    // test fails adds nothing, and that is how it drops out.
                    switch (stateSet[--i]) {
                        case 0:
                            // Reached after a carriage return; a following line feed opens the
                            // same states (1, 2 and 13) that a line feed or space opens from state
                            // 2.
                            if (curChar == 10) {
                                addStatesRangeChecked(0, 2);
                            }
                            break;
                        case 1:
                            // A carriage return moves to state 0 to wait for the line feed; the
                            // direct store skips the duplicate check.
                            if (curChar == 13) {
                                stateSet[newStateCount++] = 0;
                            }
                            break;
                        case 2:
                            // State 2 loops on line feeds and spaces, re-adding 1, 2 and 13, so
                            // any run of them may precede the '<' that state 13 looks for.
                            if ((0x100000400L & m) != 0L) {
                                addStatesRangeChecked(0, 2);
                            }
                            break;
                        case 3:
                            // State 3 ends the chain 12, 11, ..., 4, 3; a '>' there accepts kind
                            // 22. The kind > 22 test keeps any smaller kind already accepted on
                            // this character.
                            if (curChar == 62 && kind > 22) {
                                kind = 22;
                            }
                            break;
                        case 13:
                            // A '<' after the line-feed and space run starts that chain at 12.
                            if (curChar == 60) {
                                addState(12);
                            }
                            break;
                        case 14:
                            // State 14 repeats on every code in this low-range set, accepting kind
                            // 37 at each step; a character outside the set ends the run.
                            if ((0xafffeffbffffdbffL & m) == 0L) {
                                break;
                            }
                            if (kind > 37) {
                                kind = 37;
                            }
                            addState(14);
                            break;
                        case 15:
                            // Start state 15: a character in the kind-37 set starts state 14, '<'
                            // opens the eight states of span 3..10, and a carriage return waits
                            // for a line feed. The line-feed and space test below is separate from
                            // this else-if chain, so a character in both sets starts both paths.
                            if ((0xafffeffbffffdbffL & m) != 0L) {
                                if (kind > 37) {
                                    kind = 37;
                                }
                                addState(14);
                            } else if (curChar == 60) {
                                addStatesRangeChecked(3, 10);
                            } else if (curChar == 13) {
                                stateSet[newStateCount++] = 0;
                            }
                            if ((0x100000400L & m) != 0L) {
                                addStatesRangeChecked(0, 2);
                            }
                            break;
                        case 17:
                            // States 17, 27, 29, 47, 49, 65, 67, 83, 85 and 104 share one shape:
                            // on a space they re-add themselves with the next state of their span.
                            // This allows any number of spaces before moving on.
                            if (curChar == 32) {
                                addStatesRange(11, 12);
                            }
                            break;
                        case 18:
                            // The pattern '=' then spaces then '"': 18 takes the '=', 19 loops on
                            // spaces beside 20, and 20 accepts kind 21 on the double quote. The
                            // same three-state shape accepts kind 26 through 30 to 32, 28 through
                            // 50 to 52, 29 through 68 to 70, 30 through 86 to 88 and 33 through
                            // 105 to 107.
                            if (curChar == 61) {
                                addStatePair(19, 20);
                            }
                            break;
                        case 19:
                            if (curChar == 32) {
                                addStatePair(19, 20);
                            }
                            break;
                        case 20:
                            if (curChar == 34 && kind > 21) {
                                kind = 21;
                            }
                            break;
                        case 27:
                            if (curChar == 32) {
                                addStatesRange(13, 14);
                            }
                            break;
                        case 29:
                            if (curChar == 32) {
                                addStatesRange(15, 16);
                            }
                            break;
                        case 30:
                            if (curChar == 61) {
                                addStatePair(31, 32);
                            }
                            break;
                        case 31:
                            if (curChar == 32) {
                                addStatePair(31, 32);
                            }
                            break;
                        case 32:
                            if (curChar == 34 && kind > 26) {
                                kind = 26;
                            }
                            break;
                        case 47:
                            if (curChar == 32) {
                                addStatesRange(17, 18);
                            }
                            break;
                        case 49:
                            if (curChar == 32) {
                                addStatesRange(19, 20);
                            }
                            break;
                        case 50:
                            if (curChar == 61) {
                                addStatePair(51, 52);
                            }
                            break;
                        case 51:
                            if (curChar == 32) {
                                addStatePair(51, 52);
                            }
                            break;
                        case 52:
                            if (curChar == 34 && kind > 28) {
                                kind = 28;
                            }
                            break;
                        case 65:
                            if (curChar == 32) {
                                addStatesRange(21, 22);
                            }
                            break;
                        case 67:
                            if (curChar == 32) {
                                addStatesRange(23, 24);
                            }
                            break;
                        case 68:
                            if (curChar == 61) {
                                addStatePair(69, 70);
                            }
                            break;
                        case 69:
                            if (curChar == 32) {
                                addStatePair(69, 70);
                            }
                            break;
                        case 70:
                            if (curChar == 34 && kind > 29) {
                                kind = 29;
                            }
                            break;
                        case 83:
                            if (curChar == 32) {
                                addStatesRange(25, 26);
                            }
                            break;
                        case 85:
                            if (curChar == 32) {
                                addStatesRange(27, 28);
                            }
                            break;
                        case 86:
                            if (curChar == 61) {
                                addStatePair(87, 88);
                            }
                            break;
                        case 87:
                            if (curChar == 32) {
                                addStatePair(87, 88);
                            }
                            break;
                        case 88:
                            if (curChar == 34 && kind > 30) {
                                kind = 30;
                            }
                            break;
                        case 102:
                            // 102 and 123 loop on spaces beside 113 and 133, which continue the
                            // match with letters in the 64 to 127 branch.
                            if (curChar == 32) {
                                addStatePair(102, 113);
                            }
                            break;
                        case 104:
                            if (curChar == 32) {
                                addStatesRange(29, 30);
                            }
                            break;
                        case 105:
                            if (curChar == 61) {
                                addStatePair(106, 107);
                            }
                            break;
                        case 106:
                            if (curChar == 32) {
                                addStatePair(106, 107);
                            }
                            break;
                        case 107:
                            if (curChar == 34 && kind > 33) {
                                kind = 33;
                            }
                            break;
                        case 123:
                            if (curChar == 32) {
                                addStatePair(123, 133);
                            }
                            break;
                        case 124:
                            // A '>' ends the chain 133, 132, ..., 125, 124 with kind 34.
                            if (curChar == 62 && kind > 34) {
                                kind = 34;
                            }
                            break;
                        case 142:
                            // Resume state after a line-feed literal: more line feeds or spaces, a
                            // '<' or a carriage return keep following the whitespace-then-'<'
                            // path. Nothing here accepts a kind, so a lone line feed stays kind
                            // 12, or 11 after a carriage return.
                            if ((0x100000400L & m) != 0L) {
                                addStatesRangeChecked(0, 2);
                            } else if (curChar == 60) {
                                addState(12);
                            } else if (curChar == 13) {
                                stateSet[newStateCount++] = 0;
                            }
                            break;
                        case 143:
                            // Resume state after a space; like start state 15, except that '<'
                            // enters only the chain at 12, not the eight '<' states.
                            if ((0xafffeffbffffdbffL & m) != 0L) {
                                if (kind > 37) {
                                    kind = 37;
                                }
                                addState(14);
                            } else if (curChar == 60) {
                                addState(12);
                            } else if (curChar == 13) {
                                stateSet[newStateCount++] = 0;
                            }
                            if ((0x100000400L & m) != 0L) {
                                addStatesRangeChecked(0, 2);
                            }
                            break;
                        case 144:
                            // Both tests check the same space, so 144 feeds both loops on one
                            // character.
                            if (curChar == 32) {
                                addStatePair(123, 133);
                            }
                            if (curChar == 32) {
                                addStatePair(102, 113);
                            }
                            break;
                    }
                }
                while (i != (start));
            } else if (curChar < 128) {
                // Codes 64 to 127 reuse bits 0 to 63, so a mask with bits k and k + 32 admits two
                // codes 32 apart, the upper- and lower-case form of one letter. For instance,
                // 0x2000000020L has bits 5 and 37 and so admits codes 69 and 101.
                m = 1L << (curChar & 63);
                do {
                    switch (stateSet[--i]) {
                        case 4:
                            // States 3 to 12 form one chain walked backwards. Each state tests one
                            // case-paired mask and on success stores the state below it without
                            // the duplicate check. The path from 12 down to 4 therefore takes nine
                            // characters before state 3 waits for '>'.
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 3;
                            }
                            break;
                        case 5:
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 4;
                            }
                            break;
                        case 6:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 5;
                            }
                            break;
                        case 7:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 6;
                            }
                            break;
                        case 8:
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 7;
                            }
                            break;
                        case 9:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 8;
                            }
                            break;
                        case 10:
                            if ((0x1000000010000L & m) != 0L) {
                                stateSet[newStateCount++] = 9;
                            }
                            break;
                        case 11:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 10;
                            }
                            break;
                        case 12:
                            if ((0x8000000080000L & m) != 0L) {
                                stateSet[newStateCount++] = 11;
                            }
                            break;
                        case 143:
                            // From these three states every code from 64 to 127 continues kind 37
                            // with no mask test.
                            if (kind > 37) {
                                kind = 37;
                            }
                            addState(14);
                            break;
                        case 14:
                            if (kind > 37) {
                                kind = 37;
                            }
                            addState(14);
                            break;
                        case 16:
                            // Last letter of the chain 23, 22, 21, 16. On success 16 queues 17 and
                            // 18, so the word may be followed by spaces, '=', more spaces and a
                            // double quote for kind 21.
                            if ((0x2000000020L & m) != 0L) {
                                addStatesRange(11, 12);
                            }
                            break;
                        case 15:
                            if (kind > 37) {
                                kind = 37;
                            }
                            addState(14);
                            break;
                        case 21:
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 16;
                            }
                            break;
                        case 22:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 21;
                            }
                            break;
                        case 23:
                            // The first and third tests share one mask, so a passing character
                            // adds both 138 and 118; the other mask adds 22 instead, so one
                            // character can feed two chains.
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 138;
                            } else if ((0x800000008L & m) != 0L) {
                                stateSet[newStateCount++] = 22;
                            }
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 118;
                            }
                            break;
                        case 24:
                            // Three identical tests, so one matching character queues 139, 119 and
                            // 23 together, each the start of a separate chain.
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 139;
                            }
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 119;
                            }
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 23;
                            }
                            break;
                        case 25:
                            // Reached right after '<'. The else-if chain sends the next character
                            // into at most one of six chains: 140, 99, 80, 62, 44 or 11. The two
                            // trailing tests share the first mask and also queue 120 and 24, so
                            // that character can start three chains at once.
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 140;
                            } else if ((0x20000000200000L & m) != 0L) {
                                stateSet[newStateCount++] = 99;
                            } else if ((0x10000000100L & m) != 0L) {
                                stateSet[newStateCount++] = 80;
                            } else if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 62;
                            } else if ((0x20000000200L & m) != 0L) {
                                stateSet[newStateCount++] = 44;
                            } else if ((0x8000000080000L & m) != 0L) {
                                stateSet[newStateCount++] = 11;
                            }
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 120;
                            }
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 24;
                            }
                            break;
                        case 26:
                            // States 26, 46, 64 and 82 hand over to a state that advances only on
                            // a space (27, 47, 65 and 83), so their chains require at least one
                            // space at that point.
                            if ((0x4000000040L & m) != 0L) {
                                stateSet[newStateCount++] = 27;
                            }
                            break;
                        case 28:
                            // States 28, 48, 66, 84 and 103 end their chains alike, queuing a
                            // space loop and an '=' state that lead to kinds 26, 28, 29, 30 and
                            // 33.
                            if ((0x2000000020L & m) != 0L) {
                                addStatesRange(15, 16);
                            }
                            break;
                        case 33:
                            if ((0x200000002000L & m) != 0L) {
                                stateSet[newStateCount++] = 28;
                            }
                            break;
                        case 34:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 33;
                            }
                            break;
                        case 35:
                            if ((0x400000004000L & m) != 0L) {
                                stateSet[newStateCount++] = 34;
                            }
                            break;
                        case 36:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 26;
                            }
                            break;
                        case 37:
                            if ((0x1000000010L & m) != 0L) {
                                stateSet[newStateCount++] = 36;
                            }
                            break;
                        case 38:
                            // Tests the exact code 95 rather than a mask, since that character has
                            // no case pair.
                            if (curChar == 95) {
                                stateSet[newStateCount++] = 37;
                            }
                            break;
                        case 39:
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 38;
                            }
                            break;
                        case 40:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 39;
                            }
                            break;
                        case 41:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 40;
                            }
                            break;
                        case 42:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 41;
                            }
                            break;
                        case 43:
                            if (curChar == 95) {
                                stateSet[newStateCount++] = 42;
                            }
                            break;
                        case 44:
                            if ((0x4000000040L & m) != 0L) {
                                stateSet[newStateCount++] = 43;
                            }
                            break;
                        case 45:
                            if ((0x20000000200L & m) != 0L) {
                                stateSet[newStateCount++] = 44;
                            }
                            break;
                        case 46:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 47;
                            }
                            break;
                        case 48:
                            if ((0x2000000020L & m) != 0L) {
                                addStatesRange(19, 20);
                            }
                            break;
                        case 53:
                            if ((0x200000002000L & m) != 0L) {
                                stateSet[newStateCount++] = 48;
                            }
                            break;
                        case 54:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 53;
                            }
                            break;
                        case 55:
                            if ((0x400000004000L & m) != 0L) {
                                stateSet[newStateCount++] = 54;
                            }
                            break;
                        case 56:
                            if ((0x20000000200000L & m) != 0L) {
                                stateSet[newStateCount++] = 46;
                            }
                            break;
                        case 57:
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 56;
                            }
                            break;
                        case 58:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 57;
                            }
                            break;
                        case 59:
                            if ((0x40000000400000L & m) != 0L) {
                                stateSet[newStateCount++] = 58;
                            }
                            break;
                        case 60:
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 59;
                            }
                            break;
                        case 61:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 60;
                            }
                            break;
                        case 62:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 61;
                            }
                            break;
                        case 63:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 62;
                            }
                            break;
                        case 64:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 65;
                            }
                            break;
                        case 66:
                            if ((0x2000000020L & m) != 0L) {
                                addStatesRange(23, 24);
                            }
                            break;
                        case 71:
                            if ((0x200000002000L & m) != 0L) {
                                stateSet[newStateCount++] = 66;
                            }
                            break;
                        case 72:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 71;
                            }
                            break;
                        case 73:
                            if ((0x400000004000L & m) != 0L) {
                                stateSet[newStateCount++] = 72;
                            }
                            break;
                        case 74:
                            if ((0x20000000200000L & m) != 0L) {
                                stateSet[newStateCount++] = 64;
                            }
                            break;
                        case 75:
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 74;
                            }
                            break;
                        case 76:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 75;
                            }
                            break;
                        case 77:
                            if ((0x40000000400000L & m) != 0L) {
                                stateSet[newStateCount++] = 76;
                            }
                            break;
                        case 78:
                            if ((0x4000000040L & m) != 0L) {
                                stateSet[newStateCount++] = 77;
                            }
                            break;
                        case 79:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 78;
                            }
                            break;
                        case 80:
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 79;
                            }
                            break;
                        case 81:
                            if ((0x10000000100L & m) != 0L) {
                                stateSet[newStateCount++] = 80;
                            }
                            break;
                        case 82:
                            if ((0x1000000010L & m) != 0L) {
                                stateSet[newStateCount++] = 83;
                            }
                            break;
                        case 84:
                            if ((0x2000000020L & m) != 0L) {
                                addStatesRange(27, 28);
                            }
                            break;
                        case 89:
                            if ((0x200000002000L & m) != 0L) {
                                stateSet[newStateCount++] = 84;
                            }
                            break;
                        case 90:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 89;
                            }
                            break;
                        case 91:
                            if ((0x400000004000L & m) != 0L) {
                                stateSet[newStateCount++] = 90;
                            }
                            break;
                        case 92:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 82;
                            }
                            break;
                        case 93:
                            if ((0x1000000010L & m) != 0L) {
                                stateSet[newStateCount++] = 92;
                            }
                            break;
                        case 94:
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 93;
                            }
                            break;
                        case 95:
                            if ((0x800000008L & m) != 0L) {
                                stateSet[newStateCount++] = 94;
                            }
                            break;
                        case 96:
                            if ((0x400000004000L & m) != 0L) {
                                stateSet[newStateCount++] = 95;
                            }
                            break;
                        case 97:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 96;
                            }
                            break;
                        case 98:
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 97;
                            }
                            break;
                        case 99:
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 98;
                            }
                            break;
                        case 100:
                            if ((0x20000000200000L & m) != 0L) {
                                stateSet[newStateCount++] = 99;
                            }
                            break;
                        case 101:
                            // Both tests use one mask, so a passing character enters both the 123
                            // and 102 loops. States 114 to 118 repeat this double add, running two
                            // parallel chains that end in 123 and in 101.
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 123;
                            }
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 102;
                            }
                            break;
                        case 103:
                            if ((0x2000000020L & m) != 0L) {
                                addStatesRange(29, 30);
                            }
                            break;
                        case 108:
                            if ((0x1000000010L & m) != 0L) {
                                stateSet[newStateCount++] = 103;
                            }
                            break;
                        case 109:
                            if ((0x20000000200000L & m) != 0L) {
                                stateSet[newStateCount++] = 108;
                            }
                            break;
                        case 110:
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 109;
                            }
                            break;
                        case 111:
                            if ((0x800000008L & m) != 0L) {
                                stateSet[newStateCount++] = 110;
                            }
                            break;
                        case 112:
                            if ((0x100000001000000L & m) != 0L) {
                                stateSet[newStateCount++] = 111;
                            }
                            break;
                        case 113:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 112;
                            }
                            break;
                        case 114:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 122;
                            }
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 101;
                            }
                            break;
                        case 115:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 134;
                            }
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 114;
                            }
                            break;
                        case 116:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 135;
                            }
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 115;
                            }
                            break;
                        case 117:
                            if (curChar == 95) {
                                stateSet[newStateCount++] = 136;
                            }
                            if (curChar == 95) {
                                stateSet[newStateCount++] = 116;
                            }
                            break;
                        case 118:
                            if ((0x1000000010000L & m) != 0L) {
                                stateSet[newStateCount++] = 137;
                            }
                            if ((0x1000000010000L & m) != 0L) {
                                stateSet[newStateCount++] = 117;
                            }
                            break;
                        case 119:
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 118;
                            }
                            break;
                        case 120:
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 119;
                            }
                            break;
                        case 121:
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 120;
                            }
                            break;
                        case 122:
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 123;
                            }
                            break;
                        case 125:
                            if ((0x8000000080L & m) != 0L) {
                                stateSet[newStateCount++] = 124;
                            }
                            break;
                        case 126:
                            if ((0x400000004000L & m) != 0L) {
                                stateSet[newStateCount++] = 125;
                            }
                            break;
                        case 127:
                            if ((0x20000000200L & m) != 0L) {
                                stateSet[newStateCount++] = 126;
                            }
                            break;
                        case 128:
                            if ((0x400000004000L & m) != 0L) {
                                stateSet[newStateCount++] = 127;
                            }
                            break;
                        case 129:
                            if ((0x20000000200L & m) != 0L) {
                                stateSet[newStateCount++] = 128;
                            }
                            break;
                        case 130:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 129;
                            }
                            break;
                        case 131:
                            if ((0x200000002000L & m) != 0L) {
                                stateSet[newStateCount++] = 130;
                            }
                            break;
                        case 132:
                            if ((0x2000000020L & m) != 0L) {
                                stateSet[newStateCount++] = 131;
                            }
                            break;
                        case 133:
                            if ((0x4000000040000L & m) != 0L) {
                                stateSet[newStateCount++] = 132;
                            }
                            break;
                        case 134:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 122;
                            }
                            break;
                        case 135:
                            if ((0x10000000100000L & m) != 0L) {
                                stateSet[newStateCount++] = 134;
                            }
                            break;
                        case 136:
                            if ((0x200000002L & m) != 0L) {
                                stateSet[newStateCount++] = 135;
                            }
                            break;
                        case 137:
                            if (curChar == 95) {
                                stateSet[newStateCount++] = 136;
                            }
                            break;
                        case 138:
                            if ((0x1000000010000L & m) != 0L) {
                                stateSet[newStateCount++] = 137;
                            }
                            break;
                        case 139:
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 138;
                            }
                            break;
                        case 140:
                            if ((0x800000008000L & m) != 0L) {
                                stateSet[newStateCount++] = 139;
                            }
                            break;
                        case 141:
                            if ((0x100000001000L & m) != 0L) {
                                stateSet[newStateCount++] = 140;
                            }
                            break;
                    }
                }
                while (i != (start));
            } else {
                // For codes from 128 up, high is the high byte, mm picks a word of nonAsciiMaskA
                // and m the bit within it; low and m2 do the same for the low byte in
                // nonAsciiMaskB. Example: code 233 gives high 0, low 3 and m2 = 1L << 41.
                high = curChar >> 8;
                mm = high >> 6;
                m = 1L << (high & 63);
                low = (curChar & 0xff) >> 6;
                long m2 = 1L << (curChar & 63);
                do {
                    // Only the kind-37 states take such characters, and since canMove admits every
                    // code above 127, each one extends kind 37.
                    switch (stateSet[--i]) {
                        case 143:
                        case 15:
                        case 14:
                            if (!canMove(high, mm, low, m, m2)) {
                                break;
                            }
                            if (kind > 37) {
                                kind = 37;
                            }
                            addState(14);
                            break;
                    }
                } while (i != (start));
            }
            // A kind accepted on this character becomes the best match, replacing any shorter one.
            // At one offset the smallest kind wins, because each accepting state only ever lowers
            // kind.
            if (kind != 0x7fffffff) {
                matchedKind = kind;
                matchedPos = curPos;
                kind = 0x7fffffff;
            }
            // curPos now counts the characters read, one past the offset just processed.
            ++curPos;
            // Swaps the halves: i becomes the end of the states just written, newStateCount
            // returns to the old base, and start flips between 0 and 142. If nothing was written,
            // i equals the new start and the run ends. Example: a first pass adding two states
            // gives i = 144, start = 142 and newStateCount = 0.
            if ((i = newStateCount) == (start = 142 - (newStateCount = start))) {
                return curPos;
            }
            try {
                curChar = inputStream.readChar();
            } catch (IOException e) {
                // End of input keeps whatever was recorded; the returned count still includes the
                // last character examined.
                return curPos;
            }
        }
    }

    // Checks a character above 127 against the non-ASCII masks.
    private static final boolean canMove(int hiByte, int hiWord, int lowWord, long hiBit, long lowBit) {
        // Decides whether a character above 127 may continue kind 37. High byte 0 looks up
        // nonAsciiMaskB by low-byte word, and any other high byte looks up nonAsciiMaskA. With the
        // masks as set, every such character passes. For example, 0x4E2D has high byte 78, word 1
        // and bit 14, and word 1 is all ones.
        switch (hiByte) {
            case 0:
                return (nonAsciiMaskB[lowWord] & lowBit) != 0L;
            default:
                if ((nonAsciiMaskA[hiWord] & hiBit) != 0L)
                    return true;
                return false;
        }
    }

    /**
     * Attaches the stream as given. rounds starts zeroed and round at 0, so the first ++round in
     * moveNfa already differs from every stamp.
     */
    public TokenManager(CharStream stream) {
        inputStream = stream;
    }

    /**
     * Validates lexState through switchTo after the stream is attached; any value but 0 throws.
     */
    public TokenManager(CharStream stream, int lexState) {
        this(stream);
        switchTo(lexState);
    }

    public void reInit(CharStream stream) {
        // Prepares for a new stream: match position and state count go to 0, and lexState returns
        // to the default. resetRounds then clears every stamp so no state from the previous stream
        // looks already queued.
        matchedPos = newStateCount = 0;
        lexState = defaultLexState;
        inputStream = stream;
        resetRounds();
    }

    private final void resetRounds() {
        // round starts at Integer.MIN_VALUE + 1 and every stamp at Integer.MIN_VALUE, so no stamp
        // equals the round until addState writes one. moveNfa then climbs from there, about 2^32
        // characters, before the next reset.
        round = 0x80000001;
        for (int i = 142; i-- > 0; ) {
            rounds[i] = 0x80000000;
        }
    }

    public void reInit(CharStream stream, int lexState) {
        // Equivalent to reInit(stream) followed by switchTo, so an invalid state throws only after
        // the new stream has been attached.
        reInit(stream);
        switchTo(lexState);
    }

    public void switchTo(int lexState) {
        // Accepts only 0, the index of DEFAULT. Any other value throws TokenMgrError with code 2
        // before the assignment, leaving lexState as it was.
        if (lexState >= 1 || lexState < 0)
            throw new TokenMgrError(
                    "Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.",
                    2);
        else
            this.lexState = lexState;
    }

    protected Token2 fillToken() {
        final Token2 t;
        String curTokenImage;

        // Builds the token for matchedKind. The image comes from the stream whenever literalImages
        // has no fixed text, so getNextToken must back the stream up to the match end first. Begin
        // and end positions come from the stream's markers.
        t = Token2.newToken(matchedKind);
        t.kind = matchedKind;
        curTokenImage = literalImages[matchedKind];
        // Example: kind 6 takes "," from the table, while kind 37 has null there, so its text
        // comes from the stream.
        t.image = curTokenImage == null ? inputStream.getImage() : curTokenImage;
        t.beginLine = inputStream.getBeginLine();
        t.beginColumn = inputStream.getBeginColumn();
        t.endLine = inputStream.getEndLine();
        t.endColumn = inputStream.getEndColumn();

        return t;
    }

    // Returns the next token, skipping the kinds not in tokenMask; throws on input no token matches.
    public Token2 getNextToken() {
        // curPos lives outside the loop so the error path knows how many characters the failed
        // attempt read; each skipped token sends the loop round again.
        Token2 specialToken = null;
        Token2 matchedToken;
        int curPos = 0;

        for (; ; ) {
            try {
                // beginToken marks the start of a token and reads its first character. Failure
                // there means end of input, returned as kind 0 with the empty image from
                // literalImages.
                curChar = inputStream.beginToken();
            } catch (IOException e) {
                matchedKind = 0;
                matchedToken = fillToken();
                return matchedToken;
            }
            // Reset before each attempt, so a kind left over from a skipped token cannot pass for
            // a match.
            matchedKind = 0x7fffffff;
            matchedPos = 0;
            curPos = moveStringLiteralDfa0();
            if (matchedKind == 0x7fffffff) {
                break;
            }
            // matchedPos + 1 is the match length and curPos the characters read, and the surplus
            // goes back to the stream. Example: '<', '/' and a space read 3 with kind 7 at offset
            // 0, so 2 characters are returned.
            if (matchedPos + 1 < curPos)
                inputStream.backup(curPos - matchedPos - 1);
            // kind >> 6 picks the mask word and kind & 63 the bit; one word suffices because kinds
            // run up to 38. Kinds 1 to 4 fail this test, and the loop starts the next token right
            // after them.
            if ((tokenMask[matchedKind >> 6] & 1L << (matchedKind & 63)) != 0L) {
                matchedToken = fillToken();
                return matchedToken;
            } else {
                continue;
            }
        }
        // Line and column start at the end of what was read; a probe read then tells whether the
        // input ran out.
        int error_line = inputStream.getEndLine();
        int error_column = inputStream.getEndColumn();
        String error_after = null;
        boolean EOFSeen = false;
        try {
            inputStream.readChar();
            // Undoes the probe read so the stream is back where the failed attempt left it.
            inputStream.backup(1);
        } catch (IOException e1) {
            EOFSeen = true;
            // At end of input, the partial text goes into the message only if more than one
            // character was read. A final line break moves the reported position to the start of
            // the next line; any other character moves it one column right.
            error_after = curPos <= 1 ? "" : inputStream.getImage();
            if (curChar == '\n' || curChar == '\r') {
                error_line++;
                error_column = 0;
            } else
                error_column++;
        }
        if (!EOFSeen) {
            // Steps back over the last character read, so the image below stops just before it.
            inputStream.backup(1);
            error_after = curPos <= 1 ? "" : inputStream.getImage();
        }
        // Error code 0, reported with the last character read; lexState is 0 here, since no other
        // state can be set.
        throw new TokenMgrError(EOFSeen, lexState, error_line, error_column, error_after,
                curChar, 0);
    }
}
