/*
 * Connects a game canvas to the MIDlet lifecycle and its soft-key commands. The constructor builds
 * the commands and the canvas. The first startApp starts the game and its loop thread, and later
 * calls only unpause the loop. pauseApp pauses the loop, and destroyApp stops it and drops the
 * canvas images. Command presses only set flags on the canvas for the game code to act on.
 */
package ZensaLio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ZensaLioMidlet extends MIDlet implements CommandListener {
	Command exitCommand;
	Command restartCommand;
	Command backCommand;
	Command resumeCommand;
	Command pauseCommand;
	MinerGameCanvas canvas;
	/**
	 * Static flag that tells a first start apart from a resume after pauseApp; destroyApp clears
	 * it so the next startApp builds a new loop.
	 */
	static boolean started = false;
	GameLoopThread loopThread;

	public ZensaLioMidlet() {
		exitCommand = new Command("\u0412\u044b\u0439\u0442\u0438", Command.EXIT, 99);
		restartCommand = new Command("\u041f\u0435\u0440\u0435\u0438\u0433\u0440\u0430\u0442\u044c",
				Command.EXIT, 99);
		backCommand = new Command("\u041D\u0430\u0437\u0430\u0434",
				Command.EXIT, 99);
		resumeCommand = new Command("\u041f\u0440\u043E\u0434\u043E\u043B\u0436.",
				Command.SCREEN, 1);
		pauseCommand = new Command("\u041F\u0430\u0443\u0437\u0430", Command.SCREEN, 1);
		canvas = new MinerGameCanvas(this);
		canvas.addCommand(exitCommand);
	}

	final void showResumeCommand() {
		canvas.removeCommand(pauseCommand);
		canvas.addCommand(resumeCommand);
	}

	final void showPauseCommand() {
		canvas.removeCommand(resumeCommand);
		canvas.addCommand(pauseCommand);
	}

	/**
	 * Replaces both the back and exit commands, so restart becomes the only exit-type soft key.
	 */
	final void showRestartCommand() {
		canvas.removeCommand(backCommand);
		canvas.removeCommand(exitCommand);
		canvas.addCommand(restartCommand);
	}

	public final void startApp() throws MIDletStateChangeException {
		// On a first start, the listener is registered before the loop begins.
		if (!started) {
			started = true;
			loopThread = new GameLoopThread(canvas);
			canvas.startGame();
			canvas.setCommandListener(this);
			loopThread.startOrPause();
		} else {
			loopThread.paused = false;
		}
	}

	public final void destroyApp(boolean flag)
			throws MIDletStateChangeException {
		started = false;
		// Stopping goes through a static request on the thread class, not through the loopThread
		// field.
		GameLoopThread.requestStop();
		// Nulling every image reference lets the System.gc call below reclaim them.
		canvas.brickImage = null;
		canvas.ironImage = null;
		canvas.lodeImage = null;
		canvas.minerImage = null;
		canvas.toolsImage = null;
		canvas.boxImage = null;
		canvas.doorImage = null;
		canvas.enemyImage = null;
		canvas.introImage = null;
		canvas.newGameImage = null;
		canvas.helpImage = null;
		canvas.continueImage = null;
		canvas.logoImage = null;
		canvas.digitImage = null;
		canvas.levelImage = null;
		canvas.bgSet = canvas.brickSet = 0;
		loopThread = null;
		canvas = null;
		System.gc();
	}

	public final void pauseApp() {
		loopThread.paused = true;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == resumeCommand) {
			canvas.paused = false;
			canvas.actionPressed = true;
			// Soft keys are swapped only in canvas state 2; in other states only the flags change.
			if (canvas.state == 2) {
				canvas.removeCommand(resumeCommand);
				canvas.addCommand(pauseCommand);
			}
		} else if (command == pauseCommand) {
			canvas.paused = true;
			if (canvas.state == 2) {
				canvas.removeCommand(pauseCommand);
				canvas.addCommand(resumeCommand);
			}
		} else if (command == exitCommand || command == restartCommand || command == backCommand) {
			// Exit-type presses are ignored while the game is paused or winTimer is zero or more.
			// They are also ignored while messageTimer is not negative.
			if (canvas.paused || canvas.winTimer >= 0)
				return;
			if (MinerGameCanvas.messageTimer < 0)
				canvas.exitPressed = true;
		}
	}
}
