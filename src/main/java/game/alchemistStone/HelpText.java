package game.alchemistStone;

public final class HelpText {

    String aboutText = "Jewel Cave: Morning Pearl v1.0.0" + "\n"
    +"Copyright, 2015" + "\n" + "Example Games Ltd" + "\n"
    +"www.games.example" + "\n" + "All rights reserved." + "\n"
    +"For feedback:" +"\n" +"feedback@games.example";

    /**
     * A blank line separates the objective from the controls, and each control description sits on
     * its own line after "Controls:".
     */
    String instructionsText = "Instructions:"
    +"\n"
    + "Game objective is to align 3 of the same Jewel or Pearl in a row to power the corresponding symbols at the bottom of the screen, within the designated timeframe. Time left is indicated by the time bar at top of the screen. Once all symbols are filled, you progress to next level. In later levels, some of the Jewel or Pearl combinations contribute to decreasing the fill of the symbol, so be careful!"
    +"\n\n"
    +"Controls:\nSelect the desired Jewel with the Fire button, and potentially swop it with the neighbouring element with the Up(2), Down(8), Left(4), Right(6) keys.\nFor touch phones, just swipe the desired Jewel up, down, left, right.\n";
}
