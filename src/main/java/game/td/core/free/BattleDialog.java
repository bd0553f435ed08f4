/*
 * Runs one pre-battle story scene: a tiled battle-map backdrop, two portrait sprites that slide in
 * from either side, and wrapped dialogue lines. The constructor parses one hard-coded script
 * chosen by the battle number into three parallel arrays: wrapped text, speaker id and expression
 * id. Each frame the owner calls update, which reads touches to advance a line or skip the scene,
 * and draw, which slides the portrait in and picks the screen side from the speaker id. Both
 * finishing and skipping fade to a scene chosen by the static retryOnDefeat flag. release frees
 * every sprite and bitmap, and neither update nor draw may run after it.
 */
package game.td.core.free;

import af.anim.Sprite;
import app.platform.Bitmap2;
import app.platform.Graphics;
import app.platform.TextPainter;
import java.util.Vector;

public final class BattleDialog {
   /**
    * Four map tiles drawn as a two-by-two grid in draw; any slot whose load returned null is
    * skipped there.
    */
   Bitmap2[] bgImages = new Bitmap2[4];
   /**
    * Five extra map images, loaded only on 480x320 and 854x480 screens; in this class they are
    * only read again by release.
    */
   Bitmap2[] overlayImages = new Bitmap2[5];
   /**
    * Distance in pixels the current portrait still has to slide; 0 means it is at rest. update
    * only advances a line once this is 0, and it is set back to 570 whenever the speaker changes.
    */
   public int offsetX = 570;
   /**
    * Index into lines, speakerIds and expressionIds of the line on screen. It is a byte, so
    * scripts must stay under 128 lines; the longest here has 25.
    */
   public byte lineIndex = 0;
   /**
    * Battle number given to the constructor; update only reads it for the sound cue in battle 16.
    */
   byte battleId = 0;
   /**
    * Set once a tap has skipped or advanced the scene, so one held touch acts only once; cleared
    * when the finger lifts.
    */
   public boolean tapHandled = false;
   /**
    * True from the first touch event of a press until release, so touchPoint keeps the point where
    * the press began.
    */
   public boolean pressed = false;
   /**
    * Set when the last line has been passed; update then does nothing, and drawDialog pins offsetX
    * to 0.
    */
   public boolean finished = false;
   /**
    * First touch event of the current press, as a long array with x at index 0 and y at index 1;
    * the initial all-zero value fails the top-right skip test.
    */
   public long[] touchPoint = new long[3];
   /**
    * Despite the name, this holds the design width, not the device width, and it is used only for
    * portrait and text positions.
    */
   int screenWidth;
   int screenHeight;
   /**
    * One entry per script line, each the array of wrapped rows returned by TextPainter.wrapText.
    */
   String[][] lines;
   /**
    * Per line, the sprite sequence shown on the portrait, taken from characters 2 and 3 of the
    * script entry.
    */
   int[] expressionIds;
   /**
    * Per line, the speaker id from the first two characters; draw maps it to the left or right
    * side, and update compares neighbours to decide when to slide in again.
    */
   public int[] speakerIds;
   /**
    * Backdrop frame sprite drawn centered on the design area above the map tiles; draw
    * dereferences it without a null check.
    */
   Sprite background;
   /**
    * Portrait drawn right of center and sliding in from the right; null for battles whose case
    * does not load it.
    */
   Sprite otherPortrait;
   /**
    * Portrait drawn left of center and sliding in from the left; used for speaker ids that draw
    * passes true for.
    */
   Sprite speakerPortrait;
   GameCanvas game;
   /**
    * One-shot static switch: when set, finishing or skipping the scene fades to scene 12 instead
    * of 5, and the flag is cleared at that moment.
    */
   public static boolean retryOnDefeat = false;
   public static byte endingId = 0;

   /**
    * Builds the whole scene up front: slide distance, map tiles, wrap width and then the script
    * for the given battle. Only battles 0 to 17 fill lines and the id arrays; for any other number
    * they stay null, and draw fails on its first frame. Each case parses its strings with
    * Integer.valueOf, so a script entry without four leading digits throws NumberFormatException
    * here.
    */
   public BattleDialog(GameCanvas game, int battle) {
      this.game = game;
      this.offsetX = 570;
      // Small 480x320 screens start the first slide from 345 instead of 570. Later speaker changes
      // reset it to 570 on every screen size.
      if (GameCanvas.screenWidth == 480 && GameCanvas.screenHeight == 320) {
         this.offsetX = 345;
      }

      this.battleId = (byte)battle;
      // Portrait and text positions come from the design size, while the tiles and the skip area
      // in update use GameCanvas screen values.
      this.screenWidth = GameCanvas.designWidth;
      this.screenHeight = GameCanvas.designHeight;
      this.background = new Sprite(this.game.resourceFile, (short)44);
      // Level 14 reuses the level 13 map images; every other level loads its own, for example
      // level 3 loads names starting with battleMap3-.
      int mapId = GameCanvas.level == 14 ? 13 : GameCanvas.level;
      // Tile order matters: draw places slot 1 right of slot 0, slot 2 below it and slot 3
      // diagonally.
      this.bgImages[0] = Bitmap2.load("battleMap" + mapId + "-5");
      this.bgImages[1] = Bitmap2.load("battleMap" + mapId + "-6");
      this.bgImages[2] = Bitmap2.load("battleMap" + mapId + "-9");
      this.bgImages[3] = Bitmap2.load("battleMap" + mapId + "-10");
      // Wrap width passed to TextPainter.wrapText for every line: 315 on 480x320, 530 on all other
      // screens, including 854x480, which the inner check sets back to 530.
      int wrapWidth = 530;
      // Only the two screen sizes named here get the overlay images; on others, overlayImages
      // keeps five null slots, which release skips.
      if (GameCanvas.screenWidth == 480 && GameCanvas.screenHeight == 320 || GameCanvas.screenWidth == 854 && GameCanvas.screenHeight == 480) {
         wrapWidth = 315;
         if (GameCanvas.screenWidth == 854 && GameCanvas.screenHeight == 480) {
            wrapWidth = 530;
         }

         this.overlayImages[0] = Bitmap2.load("battleMap" + mapId + "-7");
         this.overlayImages[1] = Bitmap2.load("battleMap" + mapId + "-11");
         this.overlayImages[2] = Bitmap2.load("battleMap" + mapId + "-13");
         this.overlayImages[3] = Bitmap2.load("battleMap" + mapId + "-14");
         this.overlayImages[4] = Bitmap2.load("battleMap" + mapId + "-15");
      }

      // Each script line: 2-digit speaker id, 2-digit expression id, then the text.
      switch(battle) {
      // The null checks are always true here because the constructor runs once per object; each
      // case loads only the portraits its script uses, and the rest stay null.
      case 0: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)16);
         }

         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)17);
         }

         // Example of parsing: "9901Got it!!!" gives speaker 99, expression 1 and the text "Got
         // it!!!", and draw shows speaker 99 on the left-hand side.
         String[] script = new String[]{"0100Listen up! Let all generals know that Nobunaga committed all sorts of wickedness by saving the world. ", "0100Everyone hated his actions. Now, Mitsuhide |will uphold justice on behalf of people.", "0100All of enemies are in Tonogi Temple. ", "9901Got it!!!", "0000Horrid Mitsuhide…", "0100This battle is just for the justice as well as |people and not for Mitsuhide. |Cutting off the head of Nobunaga is helping |people get out of scourges.", "0000That so? Mitsuhide.", "0000Haa,haa! Mitsuhide, you can’t beat me.", "0100Stop flapping your gums! Attack now."};
         // The three arrays are parallel and must keep the same length, since draw and update
         // index all of them with lineIndex.
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[script.length];

         for(int i = 0; i < script.length; ++i) {
            // substring(4) drops the four id digits before wrapping, so the ids never reach the
            // screen.
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 1: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)18);
         }

         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)19);
         }

         String[] script = new String[]{"0201Master, Akechi Mitsuhide's troops are |concentrated. They will attack us again.", "0000Oh, bother it!", "0000It seems that he will not withdraw unless I am killed. ", "0000Ranmaru!", "0201Here!", "0000We need to put up a strong resistance now. ", "0201Got!"};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         // Sized from speakerIds, which has the same length as script, so the arrays stay parallel
         // as in case 0.
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 2: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)20);
         }

         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)21);
         }

         String[] script = new String[]{"0100Why? Who can tell me why? I launched two |attacks but the Honoji Temple is still there. ", "0100That innumerable murder is blessed by God?!", "9901Master, the surgeon said you was hurt and |could not utter by yapping. ", "0100Ooh, damn!", "0302Well, Mitsuhide, let me help you.", "0100……", "0302It's ok. Believe it or not.", "0302Of course, I can not defeat Nobunaga |thoroughly. Before I came here, I had written |to all nobles.", "0302I'm sure that they will send armies to |support us.", "0100I only have less than 100 enemies. I must kill |all of them. ", "0100All-out offensive at once!", "0401Mitsuhide will mount a large-scale offensive |again. ", "0000Hime, you are here. I thought you ran away |yesterday.", "0401The scene is especially lively today. I can not |miss it.", "0401I am planning to join it.", "0000Ok! As you like."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      // Only the left-side portrait is loaded here. Lines whose speaker draw maps to the right
      // side then show no portrait and no text, because drawDialog finds otherPortrait null.
      case 3: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)22);
         }

         String[] script = new String[]{"0100Reinforcements… where are they?", "0302Mitsuhide, you said you didn't need |reinforcements yesterday.", "9901How could you talk with my master like that?", "0302How dare you! You can talk with general like |that!", "0100Stay Back! It is not good time to arguing now. |Reinforcements are the most important.", "0302Trust me! They will come soon.", "9901A long train of men and horses are going |forward at full speed and come to us.", "0302See, they appear…", "9901Hashiba hideyoshi's troops!", "0100What…", "0302What!?", "0100They come back so fast!", "0302(Things are looking extremely blue… Flee for |my life…)", "0302I have a pain in my insides. I need to go to the washroom immediately.", "9901……", "0503Who is the general here? Tell him that |Magoichi and his army come.", "0302I am. Hero, welcome to join us.", "0100……"};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 4: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)23);
         }

         String[] script = new String[]{"0302Rush in! Attack! ", "0302Overthrow Nobunaga!", "0302Magoichi's troops or others' troops，who can defeat Nobunaga decisively, who is the best |troops.", "9901Master…how… ", "0100……"};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 5: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)24);
         }

         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)25);
         }

         String[] script = new String[]{"0100Mr. Yoshiaki, where is your reinforcement?", "0100Only Magoichi's troops?", "0302Maybe… They may be very far from here so |they will…", "9901Tokugawa Ieyasu and his army are heading |straight for the Honoji Temple.", "0302(How can we… Ieyasu is Nobunaga ally.)", "0302(We can't win…)", "0100Mr. Yoshiaki…", "0302Yes… (swallowing hard)", "0100You are great! Tokugawa Ieyasu becomes our |ally now.", "0302What?", "0100You see. He has concentrated forces and |prepared to attack Nobunaga.", "0603(This is a golden opportunity to kill Nobunaga.)", "0603Whole army! Follow me! Mikawa bushi warriors are invincible in battle. ", "0000Mitsuhide betrayed me, and Ieyasu is the next one.", "0701Master, be reassured please. Put your problem on me."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 6: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)26);
         }

         String[] script = new String[]{"0302Mitsuhide, you have no guts in you.", "0302You have got Magoichi's forces and Ieyasu's |troops, but Nobunaga is not destroyed.", "0100You can try.", "0302O dear! You did it with the general?! ", "0100(Ignore you and your words...)", "9901Shibata Katsuie is leading Northern troops to |support.", "0100What?! Katsuie and his troops?!", "0603Mr. Mitsuhide, please calm down. My man, |Honda Tadakatsu, has prepared to battle the |enemies.", "0603Let Tadakatsu take Nobunaga's head."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 7: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)27);
         }

         String[] script = new String[]{"0100What's day today? Fighting makes me forget |time.", "0301Hum… It is not good way to waste time… |Maybe…", "0602Don't worry. I had asked Hojo family and |Sanada family to send their forces to support |us before I came here.", "0602An orderly man said that Hojo's reinforcement arrived.", "0301That sounds great! Mr. Ieyasu is a thoughtful |person.", "0301Not like others…", "0100(Hum…)", "0301Where is the reinforcement?", "0803Here!", "0301Oh, a ghost!", "0803… impolite guy. "};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 8: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)28);
         }

         String[] script = new String[]{"0903I am Sanada Yukimura. I came here by my |father's order.", "0301Hello, Mr. Ieyasu.", "0301Sanada family only sends a little boy to |support us?! ", "0903What did you say?", "0301Boy should not stay here.", "0301Take your toy to go back home.", "0602(Stupid.) Mr. Yoshiaki, please wait.", "0602His father is the best stratagem general. |Sending his son to join this battle should have |some special reasons.", "0602Let's see the boy's capability.", "0100Don't allow Nobunaga and his troops a |breathing spell. Attack now. "};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 9: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)29);
         }

         String[] script = new String[]{"0100You sold Sanada Yukimura short. He left.", "0302…Who knows that boy is so powerful. |Complaining is useless. ", "0100Damn!", "0603Now, men, don't quarrel.", "9901Tachibana and Shimadu's forces from Kyushu are here to keep general countenance. ", "0100Bravo! Both of two generals are very famous.", "1004That is right up my street. I want to meet them for a long time. Let us settle once and for all |which was the best man. ", "0603Wait!", "0603They are one of us.", "1004Master, I feel as if my whole body were on fire.", "0603Tadakatsu… ", "0100……"};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 10: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)30);
         }

         String[] script = new String[]{"1102Uesugi Kagekatsu steps in, who is the |descendant of Echigo's Dragon. ", "1102I bring my justice army to crusade against |demon--Oda Nobunaga", "0301Echigo's Dragon's troops are extremely |majestic-looking.", "0100Thanks for your support.", "1102Shut up!", "0100What?", "1102You betray Nobunaga as his man. You are |untrue to him. After I destroy Nobunaga, I will |take the traitor's head.", "1102In that case Vaishravana will not be insulted. ", "0100(He will be our partner?! Is that ok?)", "1102Kanetsugu, attack!", "1203Got."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 11: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)31);
         }

         String[] script = new String[]{"0301What's wrong?", "0301We have crack troops now, but we can not |overthrow Nobunaga.", "0301Mitsuhide, it must be because of your wrong |strategic operation commands.", "0100What?! I'm fed up with those back-seat drivers telling me how to run things without doing any real work themselves.", "0100How could you have the face to say that?", "0301I am the leader here. How can you talk with |me like that?! You want to rebel?", "0100Bullshit! I am doing revolt!", "1302Haw-haw~~", "0301Who is sneering Mitsuhide?", "0100You!!", "1302Any army divided against itself cannot have |fighting force.", "1302I am Date Masamune. I bring my dashing |cavalry and iron cannons. Nobunaga will |disappear soon.", "0100Good!", "0100Prepare to attack again."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 12: {
         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)32);
         }

         String[] script = new String[]{"1401Where is your Boss?", "1401Tell him Momochi Santayu and Yiga are here.", "0100Impossible…", "0100Santayu and Yiga were wiped out several years ago by Nobunaga.", "0100You are ghost or human being?", "1401Never mind.", "1401The most important thing is killing Nobunaga.", "0100(How dreadful it is! It gives someone |gooseflesh.)"};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      // Only the right-side portrait is loaded. A left-side speaker id would fall through
      // drawDialog to this portrait; this script uses only ids 0 and 4, both right-side.
      case 13: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)33);
         }

         String[] script = new String[]{"0000Are they Mitsuhide's troops?", "0000His forces extrend as far as the eyes can reach.", "0401It seems he will attack at midnight.", "0000Nope, he will launch an attack at once.", "0000He can not wait.", "0401A-ha, you know him well.", "0000Sweety, please tell me.", "0000Why did Mitsuhide and Ieyasu betray me?", "0401Because they admire you enviously.", "0401Admire your everything.", "0000You may be right."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 14: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)34);
         }

         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)35);
         }

         String[] script = new String[]{"0100Release firing arrows!", "0100Cannons are preparing!", "0100Attack!", "1403Mr. Akechi, our spy has entered into Honoji |Temple and created trouble everywhere.", "1403Nobunaga is surrounded back and belly and |has no way out.", "0302Ha-ha, Nobunaga will die here.", "0302We can take revenge today.", "9901Nobunaga and his troops are going forward to us at full speed.", "0000Mitsuhide and Ieyasu! Let's battle it out."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      // Battles 15 to 17 load the same two sprite resources as battle 14 and differ only in their
      // scripts.
      case 15: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)34);
         }

         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)35);
         }

         String[] script = new String[]{"0000Mitsuhide! Ieyasu! Where are you going?", "0100Retreat! Run…quickly!", "1005Master, you leave first. I will bring up |the rear.", "0604Tadakatsu, thank you.", "0201Master, Tadakatsu is brave, having no |equal in the world. I'm afraid we can't |catch up Tadakatsu.", "0000Damn! This time we have let the two guys |off lightly.", "0402It is so lucky that we can break through |and escape. ", "0000Well, let's go.", "0000I need to head my troops to crusade against |Mitsuhide and Tadakatsu's rebellion."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 16: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)34);
         }

         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)35);
         }

         // Index 16 of this script, "Master…we will not go back?", is the line at which update
         // plays audio clip 1.
         String[] script = new String[]{"0000Mitsuhide! Ieyasu! Where are you going?", "0100Retreat! Run…quickly!", "0703My soldiers seize those traitors.", "0100Oh, shit. Here is a secret forces. ", "0703Your hour has come…", "0100I can not reconcile ourselves to failure.", "0000Monkey, well done. Ieyasu, you can not |escape.", "1005Master, you leave. I will bring up the |rear.", "0604Tadakatsu, thank you.", "0201Master, Tadakatsu is brave, having no |equal in the world. I'm afraid we can't |catch up Tadakatsu.", "0000Damn! This time we have let the two guys |off lightly.", "0402It is so lucky that we can break through |and escape. ", "0000Well, let's go.", "0000I need to head my troops to crusade against |Mitsuhide and Tadakatsu's rebellion.", "0703……", "0000Monkey, are you ok?", "0703Master…we will not go back?", "0000What！？Well ... you ... you also betray me !", "0703Master, you go first. The great aim of |national reunification will be realized |under my efforts."};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
         break;
      }
      case 17: {
         if (this.otherPortrait == null) {
            this.otherPortrait = new Sprite(this.game.resourceFile, (short)34);
         }

         if (this.speakerPortrait == null) {
            this.speakerPortrait = new Sprite(this.game.resourceFile, (short)35);
         }

         String[] script = new String[]{"0000Mitsuhide! Ieyasu! Where are you going?", "0100Retreat! Run…quickly!", "0703My soldiers seize those traitors.", "0100Oh, shit. Here is a secret force.", "0703Your hour has come…", "0100I can not reconcile myself to failure.", "0000Monkey, well done. Ieyasu, you can not |escape.", "1005Master, you leave. I will bring up the |rear.", "1605Come on Tadakatsu. I want to have a trial |of strength with you.", "0604Woops! Tadakatsu is fighting with Keiji.", "1504Ieyasu, drop your weapons.", "0604I don't want to be killed…", "1403Nobunaga, I will kill you.", "0000What a fellow!", "1706Break your body in two places.", "1403oh…", "0201Master, we destroy all traitors.", "0000No no no…", "0302(Oh, God. Does he find me? I must be dead |this time.)", "0000If we don't exterminate our enemies, there |will be another rebellion.", "0000Let's go back to crusade against the |traitor.", "9901Got.", "0302(It scared the hell out of me...)", "0302(Although I escaped, I am so sad because |I am forgotten. )", "0302(Nobunaga, I will be back. But I need a |hiding place.)"};
         this.lines = new String[script.length][];
         this.speakerIds = new int[script.length];
         this.expressionIds = new int[this.speakerIds.length];

         for(int i = 0; i < script.length; ++i) {
            this.lines[i] = TextPainter.wrapText(script[i].substring(4), wrapWidth);
            this.speakerIds[i] = Integer.valueOf(script[i].substring(0, 2));
            this.expressionIds[i] = Integer.valueOf(script[i].substring(2, 4));
         }
      }
      }

   }

   /**
    * Draws one portrait with the current line's wrapped text beside it, both shifted by offsetX so
    * they slide in together. sequence is the expression id and selects the portrait's sprite
    * sequence. useSpeaker chooses the left portrait; if that sprite is null, the right one is
    * drawn instead, and if both are null nothing is drawn.
    */
   private void drawDialog(Graphics g, int sequence, boolean useSpeaker) {
      int start = 0;
      // Once the scene has finished, the portrait is drawn at rest even though draw's slide step
      // still runs.
      if (this.finished) {
         this.offsetX = 0;
      }

      // Left side: the portrait's x is center minus offsetX, so with offsetX 570 it starts 570
      // pixels left of center and moves right to rest as draw shrinks offsetX.
      if (useSpeaker && this.speakerPortrait != null) {
         this.speakerPortrait.setSequence(sequence);
         this.speakerPortrait.paintClipped(g, this.screenWidth / 2 - this.offsetX, this.screenHeight / 2, false, null);
         if (this.lines != null) {
            // Rows start 120 pixels below center and are 30 pixels apart, so a line wrapped into
            // three rows fills y offsets 120, 150 and 180. The text starts 390 pixels left of the
            // portrait's x.
            for(int i = start; i < this.lines[this.lineIndex].length; ++i) {
               TextPainter.drawText(g, this.lines[this.lineIndex][i], this.screenWidth / 2 - 390 - this.offsetX, this.screenHeight / 2 + 120 + i * 30, -16777216);
            }
         }
      } else if (this.otherPortrait != null) {
         // Right side, mirrored: x is center plus offsetX, so the portrait enters from the right.
         this.otherPortrait.setSequence(sequence);
         Sprite portrait = this.otherPortrait;
         int width = this.screenWidth;
         portrait.paintClipped(g, width / 2 + this.offsetX, this.screenHeight / 2, false, null);
         if (this.lines != null) {
            for(int i = start; i < this.lines[this.lineIndex].length; ++i) {
               // Text on this side starts 140 pixels left of the portrait's x, and rows keep the
               // same 120 plus 30-per-row spacing as the left side.
               TextPainter.drawText(g, this.lines[this.lineIndex][i], this.screenWidth / 2 - 140 + this.offsetX, this.screenHeight / 2 + 120 + i * 30, -16777216);
            }
         }
      }

   }

   /**
    * Per-frame input step. It does nothing once finished. With no touch active, it resets the
    * press flags and drops queued events. During a touch, it latches the first event's point, then
    * either skips the scene when that point lies in the top-right corner, or advances one line
    * once the portrait has stopped sliding.
    */
   public final void update() {
      if (!this.finished) {
         // isTouching decides between the release path and the press path, whatever is left in the
         // event queue.
         boolean running = this.game.isTouching();
         Vector messages = this.game.getTouchEvents();
         // Lifting the finger re-arms the next tap: pressed and tapHandled are both cleared here.
         if (!running) {
            this.pressed = false;
            this.tapHandled = false;
            // Nothing queued means nothing to clear, so the method returns early.
            if (messages == null || messages.size() == 0) {
               return;
            }

            // Events that arrive while no touch is active are thrown away, so a stale event cannot
            // become touchPoint on the next press.
            this.game.clearTouchEvents();
            messages.removeAllElements();
         } else {
            // Only the first queued event of a press is kept. Later events during the same press
            // do not move touchPoint, so a drag is judged where it began.
            if (!this.pressed && messages != null && messages.size() > 0) {
               this.pressed = true;
               this.touchPoint = (long[])messages.elementAt(0);
            }

            // A tap in the top-right corner skips the whole dialog.
            if (!this.tapHandled && this.touchPoint[0] > GameCanvas.offsetX + GameCanvas.screenWidth - 140 && this.touchPoint[0] < GameCanvas.offsetX + GameCanvas.screenWidth && this.touchPoint[1] > GameCanvas.offsetY && this.touchPoint[1] < GameCanvas.offsetY + 80) {
               // The skip area is the 140 pixels at the right edge and the top 80 pixels, measured
               // from GameCanvas.offsetX and offsetY. Setting tapHandled keeps a held touch from
               // firing the fade again on later frames.
               this.tapHandled = true;
               // Reading and clearing the static flag together means only the first scene to
               // finish after it is set goes to scene 12.
               if (retryOnDefeat) {
                  retryOnDefeat = false;
                  GameCanvas.fadeToScene(12);
               } else {
                  GameCanvas.fadeToScene(5);
               }
            } else if (!this.tapHandled && (this.offsetX == 0 && GameCanvas.screenWidth != 854 || this.offsetX == 0 && GameCanvas.screenWidth == 854 && GameCanvas.screenHeight == 480)) {
               // To reach this point, the slide must be over (offsetX is 0) and the screen must
               // not be 854 pixels wide with a height other than 480. A press made during the
               // slide is kept, since tapHandled is still false. It advances the line on the first
               // frame the portrait comes to rest.
               this.tapHandled = true;
               ++this.lineIndex;
               // One-off sound cue tied to a script position: it plays when battle 16 reaches
               // index 16. Editing that script shifts which line triggers it.
               if (this.battleId == 16 && this.lineIndex == 16) {
                  GameCanvas.audio.play(1);
               }

               // The bound check comes first, so the lookup at lineIndex never runs past the
               // array. lineIndex minus 1 is at least 0 because of the increment above. A new
               // speaker starts a fresh 570-pixel slide, while the same speaker on consecutive
               // lines stays in place.
               if (this.lineIndex < this.speakerIds.length && this.speakerIds[this.lineIndex - 1] != this.speakerIds[this.lineIndex]) {
                  this.offsetX = 570;
               }

               // Passing the last line clamps lineIndex back to the last valid index, so draw can
               // keep painting the final line while the fade runs.
               if (this.lineIndex > this.lines.length - 1) {
                  this.lineIndex = (byte)(this.lines.length - 1);
                  // finished stops all further input handling in update and pins the portrait at
                  // rest in drawDialog.
                  this.finished = true;
                  if (retryOnDefeat) {
                     retryOnDefeat = false;
                     GameCanvas.fadeToScene(12);
                  } else {
                     GameCanvas.fadeToScene(5);
                  }
               }
            }
         }
      }

   }

   /**
    * Per-frame paint: clears the screen, lays out the map tiles and the frame sprite, advances the
    * slide by one step, then draws the current line. It needs speakerIds, expressionIds and
    * background to be non-null, so it must not run after release or for a battle number outside 0
    * to 17.
    */
   public final void draw(Graphics g) {
      // The fill covers the whole screen first, so areas left uncovered by the tiles, or by tiles
      // that failed to load, do not show the previous frame.
      Graphics.fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
      // Each tile is drawn only if its load succeeded, so a missing tile leaves a hole rather than
      // throwing.
      if (this.bgImages[0] != null) {
         Graphics.drawImage(g, this.bgImages[0], 0, GameCanvas.offsetY + 0, 0);
      }

      if (this.bgImages[1] != null) {
         // Tile 1 is placed at x = its own width, and tile 2 at y = its own height. The grid only
         // lines up if all four tiles share the same size. The tiles follow offsetY but not
         // offsetX.
         Graphics.drawImage(g, this.bgImages[1], this.bgImages[1].getWidth(), GameCanvas.offsetY + 0, 0);
      }

      if (this.bgImages[2] != null) {
         Graphics.drawImage(g, this.bgImages[2], 0, GameCanvas.offsetY + this.bgImages[2].getHeight(), 0);
      }

      if (this.bgImages[3] != null) {
         Graphics.drawImage(g, this.bgImages[3], this.bgImages[3].getWidth(), GameCanvas.offsetY + this.bgImages[3].getHeight(), 0);
      }

      // The frame sprite is centered on the design area, so it covers the tiles and sits beneath
      // the portrait and text drawn next.
      this.background.paintClipped(g, GameCanvas.designWidth / 2, GameCanvas.designHeight / 2, false, null);
      // Slide the portrait in until it reaches its resting position.
      if (this.offsetX > 0) {
         // Example from 570: 520, 470, and so on down to 70, then 20, which is below 50 and snaps
         // to 0. The slide takes 11 frames, or 6 frames from 345. The snap keeps offsetX from
         // going negative.
         this.offsetX -= 50;
         if (this.offsetX < 50) {
            this.offsetX = 0;
         }
      } else {
         // Holds offsetX at 0 once the portrait is at rest; a negative value set elsewhere would
         // also be clamped here.
         this.offsetX = 0;
      }

      // The speaker id only picks the side. Ids 1, 3, 5, 6, 8 to 14 and 99 draw on the left with
      // speakerPortrait, and ids 0, 2, 4, 7, 15, 16 and 17 draw on the right with otherPortrait.
      // The expression id becomes the sprite sequence.
      switch(this.speakerIds[this.lineIndex]) {
      case 0:
         this.drawDialog(g, this.expressionIds[this.lineIndex], false);
         return;
      case 1:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 2:
         this.drawDialog(g, this.expressionIds[this.lineIndex], false);
         return;
      case 3:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 4:
         this.drawDialog(g, this.expressionIds[this.lineIndex], false);
         return;
      case 5:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 6:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 7:
         this.drawDialog(g, this.expressionIds[this.lineIndex], false);
         return;
      case 8:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 9:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 10:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 11:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 12:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 13:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 14:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      case 15:
         this.drawDialog(g, this.expressionIds[this.lineIndex], false);
         return;
      case 16:
         this.drawDialog(g, this.expressionIds[this.lineIndex], false);
         return;
      case 17:
         this.drawDialog(g, this.expressionIds[this.lineIndex], false);
         return;
      case 99:
         this.drawDialog(g, this.expressionIds[this.lineIndex], true);
         return;
      // Any other speaker id draws no portrait and no text, and still throws no error.
      default:
      }
   }

   /**
    * Frees everything the constructor loaded: both portraits and the frame sprite through
    * Sprite.release, then each bitmap. After this, bgImages, overlayImages, lines and speakerIds
    * are null, and the owner must stop calling draw and update.
    */
   public final void release() {
      int start = 0;
      if (this.otherPortrait != null) {
         this.otherPortrait.release();
         this.otherPortrait = null;
      }

      if (this.speakerPortrait != null) {
         this.speakerPortrait.release();
         this.speakerPortrait = null;
      }

      if (this.background != null) {
         this.background.release();
         this.background = null;
      }

      int i;
      for(i = 0; i < this.bgImages.length; ++i) {
         // The isRecycled check skips bitmaps already recycled, so slots holding such a bitmap
         // keep their reference. Slots that were recycled here are recycled before dispose is
         // called and are then cleared.
         if (this.bgImages[i] != null && !this.bgImages[i].getBitmap().isRecycled()) {
            this.bgImages[i].getBitmap().recycle();
            this.bgImages[i].dispose();
            this.bgImages[i] = null;
         }
      }

      // Nulling the array itself makes any later draw fail at once rather than draw freed bitmaps.
      this.bgImages = null;

      for(i = start; i < this.overlayImages.length; ++i) {
         if (this.overlayImages[i] != null && !this.overlayImages[i].getBitmap().isRecycled()) {
            this.overlayImages[i].getBitmap().recycle();
            this.overlayImages[i].dispose();
            this.overlayImages[i] = null;
         }
      }

      this.overlayImages = null;
      // expressionIds is not cleared here, but it is only read together with speakerIds, which is.
      this.lines = null;
      this.speakerIds = null;
      // Requests a collection right after the bitmaps are dropped; the JVM may treat this only as
      // a hint.
      System.gc();
   }
}
