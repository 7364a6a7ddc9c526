import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * A Java applet for Tic-Tac-Toe.
 */
public class Tictactoe5 extends JApplet {
   static final int maxboard = 6;
   static final int N = 3;                        // row/column size
   private CustomPanel drawPanel;                 // to display game panel
   private JTextField owinsField;                 // # O wins
   private JTextField xwinsField;                 // # X wins
   private JTextField tiesField;                  // # ties
   private JTextField playField;                  // to enter r c
   private Timer gameOverTimer;

   /**
    * Only the top-left N by N cells are used for play; the rest is never read by the game logic.
    */
   char B[][] = new char[maxboard][maxboard];      // TicTacToe Board
   int moves;                                      // # moves so far
   int numPlayers;                                 // 1 = vs Computer, 2 = 2-player
   char who;                                       // 'x' or 'o'
   boolean gameOver;

   public void init() {                            // create GUI
      Container contentPane = getContentPane();
      contentPane.setLayout (new BorderLayout (3, 3));

      JPanel p1 = new JPanel();                    // for play user input
      p1.setLayout (new FlowLayout());
      p1.add (new JLabel ("Enter row column"));
      playField = new JTextField("", 6);
      playField.addActionListener (new PlayHandler());
      p1.add (playField);
      contentPane.add(p1, BorderLayout.NORTH);

      JPanel p2 = new JPanel();                    // for wins, ties panel
      p2.setLayout (new GridLayout (1, 9, 0, 0));
      p2.add (new JLabel ("O wins"));
      owinsField = new JTextField ("0");
      owinsField.setEditable (false);
      p2.add (owinsField);
      p2.add (new JLabel ("X wins"));
      xwinsField = new JTextField ("0");
      xwinsField.setEditable (false);
      p2.add (xwinsField);
      p2.add (new JLabel ("Ties"));
      tiesField = new JTextField ("0");
      tiesField.setEditable (false);
      p2.add (tiesField);
      contentPane.add(p2, BorderLayout.SOUTH);

      // Create custom drawing panel.
      drawPanel = new CustomPanel (this);
      contentPane.add (drawPanel, BorderLayout.CENTER);

      // Set up the Menu.
      JMenuBar menuBar = new JMenuBar();  setJMenuBar(menuBar);
      JMenu gameMenu = new JMenu ("Game");
      gameMenu.setMnemonic ('G');  menuBar.add (gameMenu);

      JMenuItem newGameItem = new JMenuItem ("New game");
      newGameItem.setMnemonic('n');
      gameMenu.add (newGameItem);
      newGameItem.addActionListener (
         new ActionListener() {
            public void actionPerformed (ActionEvent e) {  newGame();  }
         }
      );

      JMenuItem newMatchItem = new JMenuItem ("New match");
      newMatchItem.setMnemonic ('m');
      gameMenu.add (newMatchItem);
      newMatchItem.addActionListener (
         new ActionListener() {
            public void actionPerformed (ActionEvent e) {
               xwinsField.setText("0");
               owinsField.setText("0");
               tiesField.setText ("0");
               newMatch();
            }
         }
      );

      JMenuItem exitItem = new JMenuItem ("Exit");
      exitItem.setMnemonic ('x');
      gameMenu.add (exitItem);
      exitItem.addActionListener (
         new ActionListener() {
         // Only stops the applet; the menu and board stay as they are.
         public void actionPerformed (ActionEvent e) {  stop();  }
         }
      );

      // Checks once a second; after a game ends, the next tick clears gameOver and begins a new
      // round with the same players and tallies.
      gameOverTimer = new Timer(1000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (gameOver) {
      	    // start a new round
            gameOver = false;
            newGame();
          }
        }    	
      });
   }  // end of init()
  
  /**
   * Call newMatch to start the application.
   */
  public void start() {
    newMatch();
  }

  /**
   * Stop the timer, so no new round begins by itself; the menu and board stay as they are.
   */
  public void stop() {
    gameOverTimer.stop();
  }

   // **************************************************************
   void newMatch() {
   // Do this at the start of a new match.  Prompt the user to determine
   //    whether to play a human or the Computer, and who plays first.
     xwinsField.setText ("0");
     owinsField.setText ("0");
     tiesField.setText ("0");

     String response = JOptionPane.showInputDialog(
        "2 people or 1? 2 or [1])");
     // Any answer other than "2", including a cancelled dialog, selects a match against the
     // Computer.
     if ("2".equals(response)) {                   // 2-person match
        numPlayers = 2;
        // In a 2-player match O always moves first.
        who = 'o';
     }
     else {			  // 1-person match
       numPlayers = 1;
       response = JOptionPane.showInputDialog(
         "You are Oh.\n You play first? ([y]es or no)");
       // A cancelled or empty answer counts as yes; choosing no makes the Computer take X and move
       // first.
       if (response == null || response.equals("") || response.charAt(0) == 'y')  who = 'o';  else who = 'x';
     }
     newGame();
  }  // end of newMatch()

   // **************************************************************
   private void newGame() {
   // Start a new game.  Set the initial who's turn, and
   //   if the Computer's turn to go first, make a move.
      for (int row = 0; row < N; row++)
         for (int col = 0; col < N; col++)  B[row][col] = ' ';
      moves = 0;                               // no moves yet
      gameOver = false;
      drawPanel.draw();

      // The first move belongs to a person unless the Computer plays first, in which case it moves
      // right away.
      if (numPlayers == 2 || (numPlayers == 1 && who == 'o')) {  // begin with playField request
        // let user enter first play
        playField.requestFocusInWindow();
      } else {
        computerMakesMove();
      }
      
      // Keeps the timer running so a finished game is followed by a new one.
      gameOverTimer.start();		// timer to enter to next game = next round
   }

   // **************************************************************
   class PlayHandler implements ActionListener
   // User has entered (row, col) @ anywhere in applet.
   // Retrieve user's selected row and column, make sure they
   //   are within range, then update the board and the graphics.
   // Determine if anybody has won, and display this info.
   // If the Computer is to move, let it move.
   {
     public void actionPerformed (ActionEvent e)
     {
       if (gameOver)  return;                 // game ended: wait for the next round
       
       // Retrieve the row and column that the user has entered in
       // the play field, which is text and
       // has to be converted into numerical values.
       // Make sure: 1 <= row, col <= N.
       int row, col;
       String strPlay = playField.getText();          // get contents

       StringTokenizer t = new StringTokenizer (strPlay);
       try {
           // An empty field or a single number leaves a 0, which fails the range test below the
           // same way as bad text.
           if (!t.hasMoreTokens())  {row=0;  col=0;}
           else {
               row = Integer.parseInt (t.nextToken());
               if (!t.hasMoreTokens())  col=0;  else col = Integer.parseInt (t.nextToken());
           }
       }
       catch (NumberFormatException nfe) {row=0;  col=0;}       // force failure

       // Input is 1-based, for example "2 3" selects B[1][2].
       if (row < 1 || row > N || col < 1 || col > N)  {
           JOptionPane.showMessageDialog (Tictactoe5.this,  "Invalid row column.  Re-enter.",  "Invalid input", JOptionPane.PLAIN_MESSAGE);
           playField.setText("");
       }
       else if (B[row-1][col-1] != ' ') { // taken already?
           JOptionPane.showMessageDialog (Tictactoe5.this,  "Already played!  Re-enter.",  "Invalid input", JOptionPane.PLAIN_MESSAGE);
           playField.setText("");
       }
       else {
           // User's input is now good. So do a play.
           moves++;                              // one more move
           playField.setText("");                // clear playField
           B[row-1][col-1] = who;                // update Board
           drawPanel.draw();                     // and paint it
           // Must come before the switch of who below: end_check credits the win to the current
           // value of who.
           gameOver = end_check();               // did last play end the game?

           if (who == 'x')  who = 'o';        // switch "to play"
           else             who = 'x';
           // In a 2-player match the turn passes to the other person through playField instead.
           if (!gameOver  &&  numPlayers == 1)  computerMakesMove();
              // else user will enter play via playField
       }  // end else
   }  
  }  // end of class PlayHandler
  
  // **************************************************************
  void computerMakesMove ()
  // Computer completes its own line, blocks the opponent's line,
  //  or else moves to a random free square.
  {
    // User input is blocked while the Computer chooses and places its mark, then enabled again at
    // the end.
    playField.setEditable (false);                    // disable user input

       // The Computer always plays the current value of who, so the opponent is whichever mark is
       // not who.
       char you = (who == 'x' ? 'o':'x');             // other than Computer
       int row, col;
       // canWin writes the chosen row into pos[0] and the column into pos[1], so the array needs
       // at least two slots.
       int pos[] = new int [2];                // position of safe square

       // Completing its own line is tried before blocking, so a winning move is never passed over
       // for a block.
       if (canWin (pos, this.who))      {row = pos[0];  col = pos[1];}         // Finish playing
       else if (canWin(pos, you))       {row = pos[0];  col = pos[1];}	   // Avoid loss
       else {   
    // Computer Next Move
    // move to random square
    do {
      // The loop ends only while some cell is blank; it is reached only when the game is not over,
      // so fewer than N*N moves have been made and a blank exists.
      row = (int)(Math.random()*N);
      col = (int)(Math.random()*N);
    } while (B[row][col] != ' ');
       }
    moves++;                           // move # for this move
    B[row][col] = who;                 // update Board
    drawPanel.draw();                  // display updated Board
    // end_check and check_winner read the field who, so who must still be the mover here and is
    // switched only afterwards.
    gameOver = end_check();            // did last play end any game?
    if (who == 'x') who = 'o';         // switch who
    else who = 'x';
    playField.setEditable (true);      // enable user input
    playField.requestFocusInWindow();  // request focus onto playField
  }
   
  // **************************************************************
  public boolean end_check()
  // Check results of last play including no-moves-remaining condition.
  {
    if (check_winner ())    {                 // someone has won, 
      String s;
      if (who == 'x') {
        s = "Winner is X";
        // The tallies live only as text in the fields, which start at "0", and are read back and
        // incremented on each result.
        int sum = Integer.parseInt(xwinsField.getText());
        xwinsField.setText ("" + ++sum);     
      }
      else {
        s = "Winner is O";
        int sum = Integer.parseInt(owinsField.getText());
        owinsField.setText ("" + ++sum); 
      }	     
      JOptionPane.showMessageDialog (Tictactoe5.this,  s,  "Game decision", JOptionPane.PLAIN_MESSAGE);
      return true;
    }
    // The winner test runs first, so a win on the last free cell counts as a win, not a draw. With
    // N = 3, the board is full after 9 moves.
    if (moves == N*N)  {                   // no winner but board is full, 
      JOptionPane.showMessageDialog (Tictactoe5.this,  "Draw",  "Game decision", JOptionPane.PLAIN_MESSAGE);
      int sum = Integer.parseInt(tiesField.getText());
      tiesField.setText ("" + ++sum); 
      return true;
    }
    return false;                         // game continues
  }

  // **************************************************************
  public boolean check_winner () 
  // Return true if "who" wins, else return false.
  {
    int sum = 0;

    // Search all Rows.
    for (int row = 0; row < N; row++) {
      sum = 0;
      for (int col = 0; col < N; col++)  if (B[row][col] == who)  sum++;
      if (sum == N) return true;			// found winner, return
    }

    // Search all Columns.
    for (int col = 0; col < N; col++) {
      sum = 0;
      for (int row = 0; row < N; row++)  if (B[row][col] == who)  sum++;
      if (sum == N) return true;
    }

    // Search the Diagonal.
    sum = 0;
    for (int i = 0; i < N; i++)  if (B[i][i] == who)  sum++;
    if (sum == N) return true;

    // Search the Antidiagonal.
    sum = 0;
    for (int i = 0; i < N; i++)  if (B[i][N-i-1] == who)  ++sum;
    if (sum == N) return true;
    return false;
  }  // end of check_winner()
  
  // **************************************************************
  public boolean canWin (int[] pos, char who)
  // Return true if "who" has two pieces in a line whose third cell is empty.
  // 'pos' returns: position of a cell that, when filled with 'who',
  //   will result in a winner.
  {
    int numInRow=0, numBlank=0, blankCol= -1;

    // Search all Rows.
    for (int row = 0; row < N; row++) {
      numInRow = 0;  numBlank = 0;  blankCol = -1; 
      for (int col = 0; col < N; col++) {
        if (B[row][col] == who) numInRow++;
        else if (B[row][col] == ' ') {blankCol = col;  numBlank++;}
      }
      // Exactly N-1 of who's marks plus one blank means the line holds no opposing mark, so
      // filling the blank wins it.
      if (numInRow == N-1  &&  numBlank == 1)  {pos[0] = row; pos[1] = blankCol;  return true;}
    }

    // Search all Columns.
    for (int col = 0; col < N; col++) {
      numInRow = 0;  numBlank = 0;  blankCol = -1; 
      for (int row = 0; row < N; row++)
        if (B[row][col] == who) numInRow++;
        else if (B[row][col] == ' ') {blankCol = row;  numBlank++;}
      if (numInRow == N-1  &&  numBlank == 1)  {pos[0] = blankCol; pos[1] = col;  return true;}
    }

    // Search the Diagonal.
    numInRow = 0;  numBlank = 0;  blankCol = -1; 
    for (int i = 0; i < N; i++) {
      if (B[i][i] == who) numInRow++;
      else if (B[i][i] == ' ') {blankCol = i;  numBlank++;}
    }
    if (numInRow == N-1  &&  numBlank == 1)  {pos[0] = blankCol; pos[1] = blankCol;  return true;}

    // Search the Antidiagonal.
    numInRow = 0;  numBlank = 0;  blankCol = -1; 
    for (int i = 0; i < N; i++) {
      if (B[i][N-i-1] == who) ++numInRow;
      else if (B[i][N-i-1] == ' ') {blankCol = i;  numBlank++;}
    }
    // blankCol holds the row of the blank cell here; its column on the antidiagonal is N-1-row,
    // for example row 0 gives column 2.
    if (numInRow == N-1  &&  numBlank == 1)  {pos[0] = blankCol; pos[1] = N-blankCol-1;  return true;}
    return false;
  }

   static class CustomPanel extends JPanel {
       private final Tictactoe5 game;

       CustomPanel (Tictactoe5 game) {
          this.game = game;
       }

       public void paintComponent (Graphics g) {
           super.paintComponent(g);
           g.drawRect (0, 0, getWidth()-1, getHeight()-1);
           // Each cell is one third of the panel in each direction; for a 300 pixel wide panel the
           // vertical lines fall at x = 100 and x = 200.
           g.drawLine (getWidth()/N, 0, getWidth()/N, getHeight());
           g.drawLine (2*getWidth()/N, 0, 2*getWidth()/N, getHeight());
           g.drawLine (0, getHeight()/N, getWidth(), getHeight()/N);
           g.drawLine (0, 2*getHeight()/N, getWidth(), 2*getHeight()/N);
           for(int i = 0; i < N; ++i) {
	      for(int j = 0; j < N; ++j) {
	        switch (game.B[i][j]) {
	          case 'o':					// O
	            // The O fills its cell minus a 2 pixel margin; with 300 by 300 pixels, cell (1,1)
	            // gives an oval at (102,102) sized 96 by 96.
	            g.fillOval (j*getWidth()/N+2, i*getHeight()/N+2, getWidth()/N-4, getHeight()/N-4);
		   break;
	   
	          case 'x':					// X
	            int x[] = new int[4], y[] = new int[4];
	            // The X is drawn as two thin parallelograms, one per diagonal, each about 4 pixels
	            // thick and inset 3 pixels from the cell corners.
	            x[0] = j*getWidth()/N+3; x[1] = j*getWidth()/N+7; x[2] = (j+1)*getWidth()/N-3; x[3] = (j+1)*getWidth()/N-7;
	            y[0] = i*getHeight()/N+7; y[1] = i*getHeight()/N+3; y[2] = (i+1)*getHeight()/N-7; y[3] = (i+1)*getHeight()/N-3;
	            g.fillPolygon (x, y, 4);
	            // Mirrors the x coordinates only, turning the first stroke into the opposite
	            // diagonal with the same y values.
	            x[0] = (j+1)*getWidth()/N-3; x[1] = (j+1)*getWidth()/N-7; x[2] = j*getWidth()/N+3; x[3] = j*getWidth()/N+7;
	            g.fillPolygon (x, y, 4);
	            break;
	        }  // end of switch
	      }  // end of "col" for loop
	    }   // end of "row" for loop
      }  // end of paintComponent()

      public void draw()
      // tell paint to do itself
      {
        // Painting is deferred to the Swing repaint cycle, which reads the board from game at that
        // time.
        repaint();
      }
  }  // end of class CustomPanel

}  // end of class Tictactoe5
