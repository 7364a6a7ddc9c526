/*
 * Tests Tictactoe5 through its own Swing components, with a fresh instance built, packed into a
 * frame and shown before each test. Actions that may open a modal dialog are posted with
 * invokeLater, and an empty invokeAndWait then returns once that action has finished or its dialog
 * is up. Dialogs are found by polling the open windows and are closed by setting a value on their
 * JOptionPane. Some tests write the board array, the move count and the side to move directly, so
 * that a win or block can be reached in one step.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives Tictactoe5 as its host and its user do: init() and start() on the Swing thread, the Game
 * menu, moves typed into the play field, and the modal dialogs answered as they show.
 */
@SuppressWarnings("removal")
class Tictactoe5Test {
  private Tictactoe5 game;
  private JFrame frame;
  private final List<JTextField> fields = new ArrayList<>();   // play field, O wins, X wins, Ties
  /**
   * Label texts in the order collect meets them, which the opening test compares as a list.
   */
  private final List<String> labels = new ArrayList<>();
  private Tictactoe5.CustomPanel drawPanel;

  @BeforeEach
  void open() throws Exception {
    // Building and showing run on the Swing thread; the preferred size is set before pack so the
    // frame takes that size, and components are collected only after init has added them.
    on(() -> {
      game = new Tictactoe5();
      game.init();
      game.setPreferredSize(new Dimension(300, 400));
      frame = new JFrame();
      frame.add(game);
      frame.pack();
      frame.setVisible(true);
      collect(game.getContentPane());
    });
  }

  @AfterEach
  void close() throws Exception {
    while (showing(300) != null)  answer(null);   // a failed test may leave a dialog open
    // stop runs before dispose, while the frame still holds the game.
    on(() -> {  game.stop();  frame.dispose();  });
  }

  /**
   * Depth first in component order, so the text fields land in the order their indexes assume;
   * text fields, labels and the draw panel are not searched further.
   */
  private void collect(Container c) {
    for (Component k : c.getComponents()) {
      if (k instanceof JTextField)  fields.add((JTextField) k);
      else if (k instanceof JLabel)  labels.add(((JLabel) k).getText());
      else if (k instanceof Tictactoe5.CustomPanel)  drawPanel = (Tictactoe5.CustomPanel) k;
      else if (k instanceof Container)  collect((Container) k);
    }
  }

  private static void on(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);   // a modal dialog that r opens runs this queue on
  }

  /** The showing dialog not yet answered, or null when none shows within ms milliseconds. */
  private static JOptionPane showing(long ms) throws Exception {
    // The array lets the lambda hand back what it found; at least one check runs even for ms of
    // zero, and if several dialogs show, the last one found is kept.
    long end = System.currentTimeMillis() + ms;
    JOptionPane[] found = new JOptionPane[1];
    do {
      Thread.sleep(20);
      on(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing())
            for (Component k : ((JDialog) w).getContentPane().getComponents())
              if (k instanceof JOptionPane)  found[0] = (JOptionPane) k;
      });
    } while (found[0] == null && System.currentTimeMillis() < end);
    return found[0];
  }

  /** Answers the next dialog with text typed in it, or Cancel for null, and returns its message. */
  private static String answer(String text) throws Exception {
    // Setting the value makes the pane's dialog close, which returns control to the code that
    // opened it.
    JOptionPane pane = showing(5000);
    assertNotNull(pane, "no dialog showed");
    on(() -> {
      if (text != null)  pane.setInputValue(text);
      pane.setValue(text == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
    });
    on(() -> {});   // the code after the dialog has run
    return pane.getMessage().toString();
  }

  /** Starts the applet as the host does and answers its prompts. */
  private void start(String... answers) throws Exception {
    // invokeLater because start opens modal prompts, so waiting for it would block this thread
    // until they were answered, which only this thread can do.
    SwingUtilities.invokeLater(game::start);
    for (String a : answers)  answer(a);
    on(() -> {});
  }

  /** Types each "row column" into the play field and presses Enter. */
  private void play(String... moves) throws Exception {
    for (String move : moves) {
      // The move may open a dialog, for a win, a draw or a refusal; the empty wait then returns
      // inside that dialog's loop, so answer can find it.
      SwingUtilities.invokeLater(() -> {  fields.get(0).setText(move);  fields.get(0).postActionEvent();  });
      on(() -> {});
    }
  }

  private void menu(int item) throws Exception {
    // Menu 0 is Game, with New game at item 0, New match at 1 and Exit at 2.
    SwingUtilities.invokeLater(() -> game.getJMenuBar().getMenu(0).getItem(item).doClick());
    on(() -> {});
  }

  /** The 3 by 3 cells, row by row. */
  private String board() throws Exception {
    StringBuilder s = new StringBuilder();
    // Index i maps to row i / 3 and column i % 3; for example, i = 5 is B[1][2], the cell typed as
    // "2 3".
    on(() -> {  for (int i = 0; i < 9; i++)  s.append(game.B[i / 3][i % 3]);  });
    return s.toString();
  }

  /** Lays out the cells, row by row, with who to move and the moves made so far. */
  private void set(String cells, char who) throws Exception {
    on(() -> {
      // moves counts the non-blank cells, so "oo xx    " gives 4.
      game.moves = 0;
      for (int i = 0; i < 9; i++) {
        game.B[i / 3][i % 3] = cells.charAt(i);
        if (cells.charAt(i) != ' ')  game.moves++;
      }
      game.who = who;
    });
  }

  /** O wins, X wins and Ties as shown. */
  private String tallies() {
    return fields.get(1).getText() + " " + fields.get(2).getText() + " " + fields.get(3).getText();
  }

  /** The board once the next round has cleared it, or as it is after two seconds. */
  private String boardAfterRound(String now) throws Exception {
    // Polls every 50 ms; after the timeout, the unchanged board is returned so the assertion
    // reports it.
    long end = System.currentTimeMillis() + 2000;
    while (board().equals(now) && System.currentTimeMillis() < end)  Thread.sleep(50);
    return board();
  }

  private void oWinsTopRow() throws Exception {
    // O moves first, so this leaves "oooxx    " with O on the top row.
    play("1 1", "2 1", "1 2", "2 2", "1 3");
    assertEquals("Winner is O", answer(""));
  }

  // ---- what a user does

  @Test
  void opensWithPromptBoardTalliesAndMenu() throws Exception {
    SwingUtilities.invokeLater(game::start);
    assertTrue(answer("2").startsWith("2 people or 1?"));
    assertEquals("         ", board());
    assertEquals(List.of("Enter row column", "O wins", "X wins", "Ties"), labels);
    assertEquals("0 0 0", tallies());
    JMenu gameMenu = game.getJMenuBar().getMenu(0);
    assertEquals("Game", gameMenu.getText());
    assertEquals("New game", gameMenu.getItem(0).getText());
    assertEquals("New match", gameMenu.getItem(1).getText());
    assertEquals("Exit", gameMenu.getItem(2).getText());
  }

  @Test
  void newMatchResetsTalliesAndComputerTakesXAndMovesAtOnce() throws Exception {
    start("2");
    oWinsTopRow();
    assertEquals("1 0 0", tallies());
    menu(1);
    // Cancels the first prompt of the new match; the next prompt still asks about playing Oh, and
    // "no" hands X to the computer.
    answer(null);
    assertTrue(answer("no").startsWith("You are Oh."));
    on(() -> {});
    assertEquals("0 0 0", tallies());
    assertEquals("x", board().trim());
  }

  @Test
  void typedMoveMarksCellClearsFieldAndPassesTurn() throws Exception {
    start("2");
    play("2 3");
    assertEquals("     o   ", board());
    assertEquals("", fields.get(0).getText());
    play("1 1");
    assertEquals("x    o   ", board());
  }

  @Test
  void computerAnswersEachMove() throws Exception {
    // One player and "y" to the second prompt, so the user plays O.
    start("1", "y");
    play("2 2");
    String b = board();
    assertEquals('o', b.charAt(4));
    assertEquals(1, b.chars().filter(c -> c == 'x').count());
    assertTrue(fields.get(0).isEditable());
  }

  @Test
  void fullBoardWithoutLineIsDraw() throws Exception {
    start("2");
    // This ends with the rows oxo, oxx and xoo, a full board with no line.
    play("1 1", "1 2", "1 3", "2 2", "2 1", "2 3", "3 2", "3 1", "3 3");
    assertEquals("Draw", answer(""));
    assertEquals("0 0 1", tallies());
  }

  @Test
  void nextRoundClearsBoardAndComputerMovesFirst() throws Exception {
    // An empty second answer lets the user move first as O, and the preset board gives O the win
    // at "1 3".
    start("1", "");
    set("oo xx    ", 'o');
    play("1 3");
    JOptionPane won = showing(5000);
    assertEquals("Winner is O", won.getMessage());
    on(() -> {   // closes the dialog and types a move on the finished board before the next tick
      won.setValue(JOptionPane.OK_OPTION);
      SwingUtilities.invokeLater(() -> {  fields.get(0).setText("3 3");  fields.get(0).postActionEvent();  });
    });
    // The move typed after the win leaves the finished board as it was.
    assertEquals("oooxx    ", board());
    assertEquals("x", boardAfterRound("oooxx    ").replace(" ", ""));
    assertEquals("1 0 0", tallies());
  }

  @Test
  void newGameClearsBoardAndKeepsTallies() throws Exception {
    start("2");
    oWinsTopRow();
    // With two players, the next round clears the board after a win.
    assertEquals("         ", boardAfterRound("oooxx    "));
    play("2 2");
    menu(0);
    assertEquals("         ", board());
    assertEquals("1 0 0", tallies());
  }

  @Test
  void exitKeepsFinishedGameUntilNewGame() throws Exception {
    start("2");
    menu(2);
    oWinsTopRow();
    // After Exit, the won board is not cleared by a next round; only New game clears it.
    assertEquals("oooxx    ", boardAfterRound("oooxx    "));
    menu(0);
    assertEquals("         ", board());
  }

  @Test
  void boardIsDrawnWithGridOvalsAndCrosses() throws Exception {
    start("2");
    play("2 2", "1 1");
    int w = drawPanel.getWidth(), h = drawPanel.getHeight();
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    // Probes the middle of the centre cell (O), the middle of the top-left cell (where X strokes
    // cross), the empty top-right cell, the first vertical grid line and the left edge.
    on(() -> drawPanel.paint(img.getGraphics()));
    assertTrue(dark(img, w / 2, h / 2), "O filled");
    assertTrue(dark(img, w / 6, h / 6), "X strokes cross");
    assertFalse(dark(img, 5 * w / 6, h / 6), "empty cell");
    assertTrue(dark(img, w / 3, h / 6), "grid line");
    assertTrue(dark(img, 0, 5 * h / 6), "frame");
  }

  private static boolean dark(BufferedImage img, int x, int y) {
    int rgb = img.getRGB(x, y);
    // A pixel is dark when the mean of its red, green and blue is under 100: black (0) is dark,
    // while grey (120, 120, 120) and white (255) are not.
    return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3 < 100;
  }

  // ---- the rules that play rests on

  @Test
  void cancelledOrEmptyAnswerLetsUserMoveFirst() throws Exception {
    start(null, null);
    assertEquals("         ", board());
    menu(1);
    answer("1");
    answer("");
    play("1 1");
    assertEquals('o', board().charAt(0));
  }

  @Test
  void invalidInputIsRefusedAndBoardAndTurnStay() throws Exception {
    start("2");
    play("2 3");
    // Refused inputs are empty text, a single number, non-numbers and column 4, which is off the
    // board.
    for (String bad : new String[] {"", "2", "a b", "2 4"}) {
      play(bad);
      assertEquals("Invalid row column.  Re-enter.", answer(""), bad);
      assertEquals("", fields.get(0).getText());
    }
    play("2 3");
    assertEquals("Already played!  Re-enter.", answer(""));
    // X is still to move after the refusals, so "1 1" takes an x.
    play("1 1");
    assertEquals("x    o   ", board());
  }

  @Test
  void checkWinnerFindsRowColumnAndBothDiagonals() throws Exception {
    // Checks row 2, the middle column, the main diagonal and the anti-diagonal.
    for (String line : new String[] {"   xxx   ", " x  x  x ", "x   x   x", "  x x x  "}) {
      set(line, 'x');
      assertTrue(game.check_winner(), line);
    }
    set("xx x   x ", 'x');
    assertFalse(game.check_winner());
    set("xxx      ", 'o');
    assertFalse(game.check_winner());
  }

  @Test
  void canWinFindsBlankCellOfEachLine() throws Exception {
    String[] boards = {"o o      ", "o     o  ", "o   o    ", "  o o    "};
    // Blanks are 0-based row and column, for example "o o      " with o at cells 0 and 2 gives (0,
    // 1).
    int[][] blanks = {{0, 1}, {1, 0}, {2, 2}, {2, 0}};
    for (int k = 0; k < boards.length; k++) {
      set(boards[k], 'o');
      int[] pos = new int[2];
      assertTrue(game.canWin(pos, 'o'), boards[k]);
      assertEquals(blanks[k][0] + " " + blanks[k][1], pos[0] + " " + pos[1], boards[k]);
    }
    set("oxo      ", 'o');
    // The top row is blocked by x, and a single o elsewhere makes no line.
    assertFalse(game.canWin(new int[2], 'o'));
  }

  @Test
  void computerTakesItsOwnWinBeforeBlocking() throws Exception {
    start("1", "y");
    set("oo x     ", 'x');
    on(game::computerMakesMove);
    assertEquals("ooxx     ", board());
    set("oo xx    ", 'x');
    // This time X completes the middle row at cell 5 instead of blocking, and the win opens a
    // dialog, so it is posted with invokeLater.
    SwingUtilities.invokeLater(game::computerMakesMove);
    showing(5000);
    assertFalse(fields.get(0).isEditable());
    assertEquals("Winner is X", answer(""));
    assertEquals("oo xxx   ", board());
    assertEquals("0 1 0", tallies());
  }

  @Test
  void lineOnNinthCellIsWinNotDraw() throws Exception {
    start("2");
    // This fills the rows oxo, xxo and xoo; the ninth move completes column 3, so it counts as a
    // win.
    play("1 1", "1 2", "1 3", "2 1", "2 3", "2 2", "3 2", "3 1", "3 3");
    assertEquals("Winner is O", answer(""));
    assertEquals("1 0 0", tallies());
  }
}
