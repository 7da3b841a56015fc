/*
 * Recursive-descent parser that reads a report template from a stream and builds a tree of
 * ReportNode objects through the shared treeState. Each grammar method peeks at the next token
 * kind with nextKind, which caches it in currentKind until consumeToken or getNextToken resets it
 * to -1. It then descends into a sub-rule or consumes a fixed token kind. Node-building methods
 * open a scope first, close it on success, and clear or pop it before rethrowing on failure. At
 * each choice point that falls through, tokenIndex is recorded in errorPositions, and
 * generateParseException combines those slots with the static expectedLow/expectedHigh tables to
 * list acceptable kinds.
 */
package calrevik.util.report;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class ReportParser implements ParserConstants, NodeConstants {
    /**
     * Scope stack shared by every node-building method; each one opens a scope before parsing its
     * children and must close, clear or pop it on every exit path so later scopes stay aligned.
     */
    protected TreeState treeState = new TreeState();

    static {
        // The tables must be filled before any instance raises an error, because
        // generateParseException indexes both arrays by errorPositions slot.
        initExpectedLow();
        initExpectedHigh();
    }

    /**
     * Maps the two current-attribute token kinds, 35 and 36, to the values 14 and 15 stored by
     * currentAttributeNameOrValue; any other kind yields -1.
     */
    protected int toKindIndex(Token2 t) {
        int index = -1;
        switch (t.kind) {
        case 35: index = 14; break;
        case 36: index = 15; break;
        }
        return index;
    }

    /**
     * charStream is null when the parser was built from a TokenManager, hence the check before
     * releasing it.
     */
    public void cleanUp() {
        if (charStream != null) {
            charStream.release();
        }
    }

  /**
   * Entry point: returns the root built by Start, and any parse failure propagates to the caller
   * unchanged.
   */
  public ReportNode createTree()
               throws Exception
  {
    ReportNode Start0 = null;
    try {
      Start0 = Start();
      return Start0;
    } catch (Exception exc) {
        throw exc;
    }
  }

  /**
   * Root rule: opens the node named "Top" so that everything template_report parses is built
   * inside its scope.
   */
  public final ReportNode Start() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    // n0valid is true while the scope is still open; the catch uses it to choose clearNodeScope
    // for an open scope or popNode for one already closed.
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setName("Top");
        template_report();
        treeState.closeNodeScope(n0, true);
        n0valid = false;
        return n0;
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      // The try body declares only ParseException2 as a checked exception, so anything that is
      // neither a RuntimeException nor a ParseException2 is rethrown as an Error.
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Fixed order: a general section tagged 10, the results block, an optional separator block when
   * the next kind is 22, then a second general section tagged 11.
   */
  public final void template_report() throws ParseException2 {
      general(10);
      the_results();
      switch (currentKind == -1 ? nextKind() : currentKind) {
      case 22:
        sep_results();
        break;
      default:
        // Records where the optional separator was skipped, so an error at this same token can
        // list kind 22 among the expected kinds.
        errorPositions[0] = tokenIndex;
        break;
      }
      general(11);
  }

  /**
   * Collects a run of html and single-token placeholder items into one node, looping until a kind
   * outside the first switch appears; that token is left unconsumed and endKind is stored under
   * "g". For example, general(10) facing a kind-24 token closes an empty node at once.
   */
  public final void general(int endKind) throws ParseException2
  {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
      while (true) {
        switch (currentKind == -1 ? nextKind() : currentKind) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 37:
          break;
        default:
          // Slot 1 marks where the section ended, for error reporting if the token that stopped it
          // is then rejected.
          errorPositions[1] = tokenIndex;
          {
            treeState.closeNodeScope(n0, true);
            n0valid = false;
            n0.setValue("g", endKind);
            return;
          }
        }
        // Kinds 5–8, 10–12 and 37 start html text; kinds 13–21 each map to their own rule.
        switch (currentKind == -1 ? nextKind() : currentKind) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 37:
          html();
          break;
        case 13:
          queryName();
          break;
        case 14:
          queryNbRes();
          break;
        case 15:
          queryNbNewRes();
          break;
        case 16:
          queryDef();
          break;
        case 17:
          queryDate();
          break;
        case 18:
          queryUid();
          break;
        case 19:
          webHost();
          break;
        case 20:
          webPort();
          break;
        case 21:
          locale();
          break;
        default:
          errorPositions[2] = tokenIndex;
          // consumeToken(-1) asks for kind -1, the parser's "nothing cached" marker, so its
          // mismatch path raises the detailed exception with pendingExpected left at -1, and only
          // the errorPositions entries are listed.
          consumeToken(-1);
          throw new ParseException2();
        }
      }
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Single-token placeholder: tags the node with a fixed name and number, then consumes kind 13.
   * There is no catch, so on a mismatch n0valid stays true and the finally block still closes the
   * scope.
   */
  public final void queryName() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("queryName", 6);
        consumeToken(13);
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Same pattern as queryName, consuming kind 17 and tagging 8.
   */
  public final void queryDate() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("queryDate", 8);
        consumeToken(17);
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Same pattern, consuming kind 14 and tagging 9.
   */
  public final void queryNbRes() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("queryNbRes", 9);
        consumeToken(14);
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Same pattern, consuming kind 15 and tagging 28.
   */
  public final void queryNbNewRes() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("queryNbNewRes", 28);
        consumeToken(15);
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Same pattern, consuming kind 16 and tagging 7.
   */
  public final void queryDef() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("queryDef", 7);
        consumeToken(16);
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Same pattern, consuming kind 18 and tagging 25.
   */
  public final void queryUid() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("queryUid", 25);
        consumeToken(18);
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Same pattern, consuming kind 19 and tagging 26.
   */
  public final void webHost() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("webHost", 26);
        consumeToken(19);
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Same pattern, consuming kind 20 and tagging 27.
   */
  public final void webPort() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("webPort", 27);
        consumeToken(20);
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Expects kind 21, a name token whose text becomes a child tagged 29 through localeValue, then
   * kind 10 to close it; unlike the other placeholders it clears or pops its scope on failure.
   */
  public final void locale() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        consumeToken(21);
        localeValue(29);
        consumeToken(10);
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Expects kind 22, optional html text, then kind 23; the node is tagged "sep_result"/2 only
   * after the closing token matched.
   */
  public final void sep_results() throws ParseException2
   {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        consumeToken(22);
        switch (currentKind == -1 ? nextKind() : currentKind) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 37:
          html();
          break;
        default:
          // No html follows the opening token; recorded so that a failed consumeToken(23) can
          // report the html kinds as well.
          errorPositions[3] = tokenIndex;
          break;
        }
        consumeToken(23);
        {
          treeState.closeNodeScope(n0, true);
          n0valid = false;
          n0.setValue("sep_result", 2);
        }
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Brackets the result body between kinds 24 and 25; it opens no node, so the result node is
   * built in the caller's scope.
   */
  public final void the_results() throws ParseException2 {
      consumeToken(24);
      result();
      consumeToken(25);
  }

  /**
   * Works in two phases. The first loop parses definedPart or ifdef items until another kind
   * appears; then at most one attributes block (kinds 32–34) may follow, and a second loop parses
   * items until another kind closes the node. For tokens 37, 32, …, 31, 37, 25 this gives html,
   * the_attributes, html, then return on 25.
   */
  public final void result() throws ParseException2
    {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
      while (true) {
        switch (currentKind == -1 ? nextKind() : currentKind) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        // Kind 26 opens an ifdef, 28–30 an attribute value, and the rest html text.
        case 26:
        case 28:
        case 29:
        case 30:
        case 37:
          break;
        default:
          errorPositions[4] = tokenIndex;
          {
            switch (currentKind == -1 ? nextKind() : currentKind) {
            case 32:
            case 33:
            case 34:
              the_attributes();
              break;
            default:
              errorPositions[6] = tokenIndex;
              break;
            }
            // Once this inner loop is entered, control leaves only by returning or throwing, so a
            // second attributes block inside the same result fails.
            while (true) {
              switch (currentKind == -1 ? nextKind() : currentKind) {
              case 5:
              case 6:
              case 7:
              case 8:
              case 10:
              case 11:
              case 12:
              case 26:
              case 28:
              case 29:
              case 30:
              case 37:
                break;
              default:
                errorPositions[7] = tokenIndex;
                {
                  treeState.closeNodeScope(n0, true);
                  n0valid = false;
                  n0.setValue("result", 3);
                  return;
                }
              }
              switch (currentKind == -1 ? nextKind() : currentKind) {
              case 5:
              case 6:
              case 7:
              case 8:
              case 10:
              case 11:
              case 12:
              case 28:
              case 29:
              case 30:
              case 37:
                definedPart();
                break;
              case 26:
                ifdef();
                break;
              default:
                errorPositions[8] = tokenIndex;
                consumeToken(-1);
                throw new ParseException2();
              }
            }
          }
        }
        switch (currentKind == -1 ? nextKind() : currentKind) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 28:
        case 29:
        case 30:
        case 37:
          definedPart();
          break;
        case 26:
          ifdef();
          break;
        default:
          errorPositions[5] = tokenIndex;
          consumeToken(-1);
          throw new ParseException2();
        }
      }
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Opens no node: html text or an attribute value goes straight into the enclosing scope.
   */
  public final void definedPart() throws ParseException2
     {
    switch (currentKind == -1 ? nextKind() : currentKind) {
    case 5:
    case 6:
    case 7:
    case 8:
    case 10:
    case 11:
    case 12:
    case 37:
      html();
      break;
    case 28:
    case 29:
    case 30:
      attrvalue();
      break;
    default:
      errorPositions[9] = tokenIndex;
      consumeToken(-1);
      throw new ParseException2();
    }
  }

  /**
   * Expects kind 26, a name tagged 18, kind 10, then definedPart items until kind 27 ends the
   * block. Kind 26 is not in the item set, so an ifdef nested inside another reaches
   * consumeToken(27) and fails.
   */
  public final void ifdef() throws ParseException2
     {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        consumeToken(26);
        nameAttr(18);
        consumeToken(10);
        while (true) {
          switch (currentKind == -1 ? nextKind() : currentKind) {
          case 5:
          case 6:
          case 7:
          case 8:
          case 10:
          case 11:
          case 12:
          case 28:
          case 29:
          case 30:
          case 37:
            break;
          default:
            errorPositions[10] = tokenIndex;
            {
              // The token that stopped the item loop must be the closing kind 27; otherwise
              // consumeToken throws and the scope is cleared.
              consumeToken(27);
              {
                treeState.closeNodeScope(n0, true);
                n0valid = false;
                n0.setValue("DefinedPart", 17);
              }
            }
            return;
          }
          definedPart();
        }
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Three forms, each an opening kind, a name token and a closing kind 10; the opener chooses the
   * name's tag: 28 gives 4, 29 gives 5 and 30 gives 24.
   */
  public final void attrvalue() throws ParseException2
     {
    switch (currentKind == -1 ? nextKind() : currentKind) {
    case 28:
      {
          consumeToken(28);
          nameAttr(4);
          consumeToken(10);
        break;
      }
    case 29:
      {
          consumeToken(29);
          nameAttr(5);
          consumeToken(10);
        break;
      }
    case 30:
      {
          consumeToken(30);
          nameAttr(24);
          consumeToken(10);
        break;
      }
    default:
      errorPositions[11] = tokenIndex;
      consumeToken(-1);
      throw new ParseException2();
    }
  }

  /**
   * Parses the attribute header, the default content and the closing kind 31. The header token's
   * kind then chooses the tag: 33 gives exclude/21, 34 gives remaining/22, and anything else (kind
   * 32) gives 20.
   */
  public final void the_attributes() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        Token2 t;
        t = loopAttr();
        defaultAttr();
        consumeToken(31);
        {
          treeState.closeNodeScope(n0, true);
          n0valid = false;
          if (t.kind == 33) {
            n0.setValue("the_attributes_exclude", 21);
          } else if (t.kind == 34) {
            n0.setValue("the_attributes_remaining", 22);
          } else {
            n0.setValue("the_attributes", 20);
          }
        }
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Returns the header token for the_attributes to inspect; only kind 33 carries an exclude list,
   * which must end with kind 10.
   */
  public final Token2 loopAttr() throws ParseException2
      {
    Token2 t = null;
    switch (currentKind == -1 ? nextKind() : currentKind) {
    case 34:
      {
        t = consumeToken(34);
        break;
      }
    case 33:
      {
        t = consumeToken(33);
        exclude();
        consumeToken(10);
        break;
      }
    case 32:
      {
        t = consumeToken(32);
        break;
      }
    default:
      errorPositions[12] = tokenIndex;
      consumeToken(-1);
      throw new ParseException2();
    }
    return t;
  }

  /**
   * Opens no node: loops over html text, attribute values and current-attribute tokens (35, 36),
   * stopping without consuming at any other kind, which the_attributes then expects to be 31.
   */
  public final void defaultAttr() throws ParseException2 {
    while (true) {
      switch (currentKind == -1 ? nextKind() : currentKind) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
      case 11:
      case 12:
      case 28:
      case 29:
      case 30:
      case 35:
      case 36:
      case 37:
        break;
      default:
        errorPositions[13] = tokenIndex;
        return;
      }
      switch (currentKind == -1 ? nextKind() : currentKind) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
      case 11:
      case 12:
      case 37:
        html();
        break;
      case 28:
      case 29:
      case 30:
        attrvalue();
        break;
      case 35:
      case 36:
        currentAttributeNameOrValue();
        break;
      default:
        errorPositions[14] = tokenIndex;
        consumeToken(-1);
        throw new ParseException2();
      }
    }
  }

  /**
   * t is always assigned before use, because the default branch throws; the node stores the
   * token's text with the value from toKindIndex.
   */
  public final void currentAttributeNameOrValue() throws ParseException2 {
      Token2 t;
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
      switch (currentKind == -1 ? nextKind() : currentKind) {
      case 35:
          t = consumeToken(35);
        break;
      case 36:
          t = consumeToken(36);
        break;
      default:
        errorPositions[15] = tokenIndex;
        consumeToken(-1);
        throw new ParseException2();
      }
      {
        treeState.closeNodeScope(n0, true);
        n0valid = false;
        n0.setValue(t.image, toKindIndex(t));
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Tags the node "exclude"/23 and parses a first name tagged 19, then each kind-6 token followed
   * by another name; any other kind ends the list without being consumed.
   */
  public final void exclude() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        n0.setValue("exclude", 23);
        nameAttr(19);
        while (true) {
          switch (currentKind == -1 ? nextKind() : currentKind) {
          case 6:
            break;
          default:
            errorPositions[16] = tokenIndex;
            return;
          }
          endExcludedList();
        }
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Opens no node, so each further name becomes a sibling inside the exclude scope.
   */
  public final void endExcludedList() throws ParseException2 {
    consumeToken(6);
    nameAttr(19);
  }

  /**
   * Consumes one kind-37 token and stores its text with the caller's value: 18 from ifdef, 19 from
   * exclude, and 4, 5 or 24 from attrvalue.
   */
  public final void nameAttr(int value) throws ParseException2
    {
      Token2 t;
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        t = consumeToken(37);
      {
        treeState.closeNodeScope(n0, true);
        n0valid = false;
        n0.setValue(t.image, value);
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Same as nameAttr; used only by locale, which passes 29.
   */
  public final void localeValue(int value) throws ParseException2 {
      Token2 t;
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    treeState.openNodeScope(n0);
    try {
        t = consumeToken(37);
      {
        treeState.closeNodeScope(n0, true);
        n0valid = false;
        n0.setValue(t.image, value);
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Merges a run of consecutive text-like tokens into one node tagged 1. any_html runs before the
   * check, so at least one token is consumed, and a non-text first token throws.
   */
  public final void html() throws ParseException2 {
    ReportNode n0 = new ReportNode(0);
    boolean n0valid = true;
    String text = new String("");
    treeState.openNodeScope(n0);
    try { 
      while (true) {
        // text is rebuilt on each pass, so the node holds the concatenation of every token in the
        // run.
        text = any_html(text);
        switch (currentKind == -1 ? nextKind() : currentKind) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 37:
          break;
        default:
          errorPositions[17] = tokenIndex;
          {
            treeState.closeNodeScope(n0, true);
            n0valid = false;
            n0.setValue(text, 1);
          }
          return ;
        }
      }
    } catch (Throwable n0except) {
      if (n0valid) {
        treeState.clearNodeScope(n0);
        n0valid = false;
      } else {
        treeState.popNode();
      }
      if (n0except instanceof RuntimeException) {
        throw (RuntimeException)n0except;
      } else if (n0except instanceof ParseException2) {
        throw (ParseException2)n0except;
      } else {
        throw (Error)n0except;
      }
    } finally {
      if (n0valid) {
        treeState.closeNodeScope(n0, true);
      }
    }
  }

  /**
   * Appends the token's text to text. A lone "\n" or "\r\n" token is replaced by the
   * line.separator system property, so "ab" followed by "\r\n" becomes "ab\n" where that property
   * is "\n".
   */
  public final String any_html(String text) throws ParseException2 {
    Token2 t = null;
    switch (currentKind == -1 ? nextKind() : currentKind) {
    case 5:
      t = consumeToken(5);
      break;
    case 6:
      t = consumeToken(6);
      break;
    case 7:
      t = consumeToken(7);
      break;
    case 8:
      t = consumeToken(8);
      break;
    case 10:
      t = consumeToken(10);
      break;
    case 11:
      t = consumeToken(11);
      break;
    case 12:
      t = consumeToken(12);
      break;
    case 37:
      t = consumeToken(37);
      break;
    default:
      errorPositions[18] = tokenIndex;
      consumeToken(-1);
      throw new ParseException2();
    }
    String t_img = t.image;
    if (t_img.equals("\n") || t_img.equals("\r\n")) {
      return text + System.getProperty("line.separator");
    }
    return text + t.image;
  }
      
  private static void initExpectedLow() {
    // One entry per errorPositions slot; bit j of an entry marks token kind j as expected when
    // that slot matches.
    expectedLow = new int[] {
      0x400000,
      0x3ffde0,
      0x3ffde0,
      0x1de0,
      0x74001de0,
      0x74001de0,
      0x0,
      0x74001de0,
      0x74001de0,
      0x70001de0,
      0x70001de0,
      0x70000000,
      0x0,
      0x70001de0,
      0x70001de0,
      0x0,
      0x40,
      0x1de0,
      0x1de0,
    };
  }
  private static void initExpectedHigh() {
    // Companion table: bit j of an entry marks token kind 32 + j.
    expectedHigh = new int[] {
      0x0,
      0x20,
      0x20,
      0x20,
      0x20,
      0x20,
      0x7,
      0x20,
      0x20,
      0x20,
      0x20,
      0x0,
      0x7,
      0x38,
      0x38,
      0x18,
      0x0,
      0x20,
      0x20,
    };
  }

/** Token manager. */
  public TokenManager tokenManager;
  /** Current token. */
  public Token2 token;
  /** Next token. */
  public Token2 nextToken;

  /**
   * Kind of the token after token, cached by nextKind; -1 means it has not been peeked since the
   * last advance.
   */
  private int currentKind;
  /**
   * Count of tokens consumed, compared with errorPositions entries to find which choices failed at
   * the error point.
   */
  private int tokenIndex;
  /**
   * One slot per choice point, holding the tokenIndex at which that choice last fell through;
   * reset to -1 on construction and ReInit.
   */
  private final int[] errorPositions = new int[19];
  private static int[] expectedLow, expectedHigh;
  /**
   * Scratch list rebuilt by each generateParseException call.
   */
  private Vector expectedList = new Vector<>();
  private int[] currentExpected;
  /**
   * Kind asked for by the consumeToken call that failed; -1 when none is pending.
   */
  private int pendingExpected = -1;


/**
 * Set only by the stream and reader constructors; the TokenManager constructor leaves it null.
 */
CharStream charStream;

/** Constructor with InputStream. */
  public ReportParser(InputStream stream) {
  this(stream, null);
  }
/** Constructor with InputStream and supplied encoding */
  public ReportParser(InputStream stream, String encoding) {
    try {
      // UnsupportedEncodingException is wrapped so the constructor declares no checked exception.
      charStream = new CharStream(stream, encoding, 1, 1);
    } catch(UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    tokenManager = new TokenManager(charStream);
    token = new Token2();
    currentKind = -1;
    tokenIndex = 0;
    // tokenIndex starts at 0, so a slot left at 0 would falsely match the first token and add
    // expected kinds; -1 prevents that.
    for (int i = 0; i < 19; i++) errorPositions[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(InputStream stream) {
    ReInit(stream, null);
  }
  /** Reinitialise. */
  public void ReInit(InputStream stream, String encoding) {
    // Reuses the existing charStream and tokenManager, so this requires a parser first built from
    // a stream or reader.
    try { charStream.reInit(stream, encoding, 1, 1); }
    catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    tokenManager.reInit(charStream);
    token = new Token2();
    currentKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 19; i++) errorPositions[i] = -1;
  }

  /** Constructor. */
  public ReportParser(Reader stream) {
  charStream = new CharStream(stream, 1, 1);
  tokenManager = new TokenManager(charStream);
  token = new Token2();
  currentKind = -1;
  tokenIndex = 0;
  for (int i = 0; i < 19; i++) errorPositions[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(Reader stream) {
    charStream.reInit(stream, 1, 1);
    tokenManager.reInit(charStream);
    token = new Token2();
    currentKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 19; i++) errorPositions[i] = -1;
  }

  /** Constructor. */
  public ReportParser(TokenManager tm) {
    tokenManager = tm;
    token = new Token2();
    currentKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 19; i++) errorPositions[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(TokenManager tm) {
    tokenManager = tm;
    token = new Token2();
    currentKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 19; i++) errorPositions[i] = -1;
  }

  /**
   * Advances to the next token, fetching from tokenManager and linking it into token.next when the
   * chain ends. On a match it counts the token and returns it. On a mismatch it restores token,
   * records the wanted kind and throws, so expecting 10 against a 37 lists 10 plus every slot
   * recorded at this tokenIndex.
   */
  private final Token2 consumeToken(int kind) throws ParseException2 {
    Token2 oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = tokenManager.getNextToken();
    currentKind = -1;
    if (token.kind == kind) {
      tokenIndex++;
      return token;
    }
    // The fetched token stays linked after token, so a later peek or consume reuses it instead of
    // reading again.
    token = oldToken;
    pendingExpected = kind;
    throw generateParseException();
  }

  /** Get the next Token. */
  public final Token2 getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = tokenManager.getNextToken();
    currentKind = -1;
    tokenIndex++;
    return token;
  }

  /** Get the specific Token. */
  public final Token2 getToken(int index) {
    Token2 t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = tokenManager.getNextToken();
    }
    return t;
  }

  // Peeks at the kind of the following token without consuming it.
  private final int nextKind() {
    if ((nextToken = token.next) == null) {
      currentKind = (token.next = tokenManager.getNextToken()).kind;
    } else {
      currentKind = nextToken.kind;
    }
    return currentKind;
  }

  /** Generate ParseException. */
  public ParseException2 generateParseException() {
    // Rebuilds the expected kinds: the pending kind from consumeToken, plus the kinds of every
    // choice slot that failed at the current tokenIndex.
    expectedList.removeAllElements();
    boolean[] expectedTokenSet = new boolean[39];
    for (int i = 0; i < 39; i++) {
      expectedTokenSet[i] = false;
    }
    if (pendingExpected >= 0) {
      expectedTokenSet[pendingExpected] = true;
      // Reset so the next error does not inherit a stale expected kind.
      pendingExpected = -1;
    }
    for (int i = 0; i < 19; i++) {
      // Only slots recorded at the token where the error happened count; if slot 1 holds 4 and
      // tokenIndex is 4, the set bits of expectedLow[1] and expectedHigh[1] are added.
      if (errorPositions[i] == tokenIndex) {
        for (int j = 0; j < 32; j++) {
          if ((expectedLow[i] & (1 << j)) != 0) {
            expectedTokenSet[j] = true;
          }
          if ((expectedHigh[i] & (1 << j)) != 0) {
            expectedTokenSet[32 + j] = true;
          }
        }
      }
    }
    // Each expected kind becomes a one-element sequence, in ascending kind order.
    for (int i = 0; i < 39; i++) {
      if (expectedTokenSet[i]) {
        currentExpected = new int[1];
        currentExpected[0] = i;
        expectedList.addElement(currentExpected);
      }
    }
    int[][] exptokseq = new int[expectedList.size()][];
    for (int i = 0; i < expectedList.size(); i++) {
      exptokseq[i] = (int[])(int[])expectedList.elementAt(i);
    }
    // The exception carries the last matched token and the expected sequences, with tokenImage
    // from the implemented interfaces.
    return new ParseException2(token, exptokseq, tokenImage);
  }

  /** Enable tracing. */
  public final void enable_tracing() {
  }

  /** Disable tracing. */
  public final void disable_tracing() {
  }

}
