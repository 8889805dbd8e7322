/*
 * Runs one dress-up level as a state machine: initStep loads the tables and builds the scene one
 * step per call, then state 1 lets the player move clothing items from a shared pool at the bottom
 * onto up to three style panels while a countdown runs. Sending panels to the runway (state 2)
 * walks through setRunwayPhase, which scores each item against the panel's style with scoreStyle
 * and the whole outfit against combo rules with scoreCard, while startNextCard feeds in the next
 * queued panel. When no panel remains, state 9 shows ranked looks and state 3 stores the stars and
 * queues a pass or fail state. update, onKeyClicked and onCommand all work on the same fields, and
 * screen changes go through setState, which runs the exit work of the old state before the entry
 * work of the new one.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the per-level state that initStep, update, paint, onKeyClicked and onCommand read and
 * write.
 */
public final class StageScene implements Scene {

    /**
     * Node ids given to the SceneNode constructor and looked up with findChild; 12 is also the
     * component key under which clothing nodes keep their NodeData.
     */
    private static final byte IDS_OVERLAY = 10;
    private static final byte IDS_CLOTHING_PANEL_BLUE = 11;
    private static final byte IDS_CLOTHING_NODE = 12;
    private static final byte IDS_SELECTABLE_CARD = 24;
    private static final byte IDS_CLOTHING_PANEL_DARK_BLUE = 28;
    private static final byte IDS_CLOTHING_PANEL_WHITE = 29;

    /**
     * Per-frame increment that update adds to shownScore until it reaches score; e.g. a jump from
     * 0 to 130 is shown as 40, 80, 120, 130.
     */
    private static final int SCORE_COUNT_STEP = 40;
    /**
     * Bonus-time threshold in milliseconds: above it update only shows bonusTimeText, at or below
     * it an Action is also attached to that text.
     */
    private static final int TIME_BAR_THRESHOLD_MS = 10000;
    /**
     * Once timeLeft drops to this many milliseconds or fewer, update calls updateHint(true) every
     * frame, and that method attaches its Action only once.
     */
    private static final int HINT_SHOW_MS = 15000;

    /**
     * endMode values for the results screen; finishOrRetry steps 0 to 1 to 2, and leaving state 9
     * resets the mode to 0.
     */
    private static final int MENU_WEAKEST_LOOK = 0;
    private static final int MENU_BEST_LOOK = 1;
    private static final int MENU_LEADERBOARD = 2;

    private boolean finished;
    private GameController game;
    private SceneNode runwayNode;
    private SceneNode bgNode;
    private SceneNode runwayMenu;
    private SceneNode scoreNode;
    private SceneNode scoreLabel;
    private SceneNode currentSelection;
    private SceneNode hintNode;
    /**
     * Index into titleNode's children for slot navigation; currentStageNode wraps it into range,
     * so it may briefly hold -1 or the child count.
     */
    private int currentStage = 0;
    private SceneNode cardRoot;
    private SceneNode pendingEvent;
    private SceneNode rootNode;
    private SceneNode titleNode;
    private SceneNode timeText;
    private SceneNode menuNode;
    private SceneNode mMenuHeader;
    private SceneNode mMenuFooter;
    private SceneNode stagesList;
    private SceneNode countText;
    private SceneNode overlayNode;
    private boolean timeUp = false;
    private SceneNode screenTitle;
    private SceneNode timeBar;
    private SceneNode bonusTimeText;
    private SceneNode cameraNode;
    /**
     * Focus of each stage button in the previous frame, so update moves the camera only on the
     * frame a button gains focus.
     */
    private boolean[] stageWasOn;
    private int selectedIndex;
    /**
     * Screen state 1 to 9 handled by setState; the constructor writes 1 directly, so the entry
     * work of state 1 does not run at construction.
     */
    private int state;
    /**
     * Step of the runway sequence walked by advanceRunway and setRunwayPhase; leaving state 2 puts
     * it back to 2.
     */
    private int runwayPhase = 2;
    private int endMode;
    private int loadStep;
    /**
     * Points granted once all runway cards have been shown; entering state 2 sets it from how many
     * panels were sent, and phase 7 adds it to score once.
     */
    private short pendingBonus;
    /**
     * score is the real total; shownScore trails it for the counting display drawn by paint.
     */
    private int score;
    private int shownScore;
    private int timeLeft;
    /**
     * Remaining milliseconds of the double-score and bonus-time effects; fillStageSlots sets them
     * from a dealt card's bonus seconds and update counts them down to 0.
     */
    private int doubleScoreMs;
    private int bonusTimeMs;
    private int bonusIndex = -1;
    private int topY;
    /**
     * Panels queued for the runway; startNextCard takes the first non-null entry and
     * setRunwayPhase(6) clears it after scoring.
     */
    private SceneNode[] selectedCards = new SceneNode[3];
    /**
     * Per storage slot, the panel if it is complete or null otherwise, rebuilt by refreshSlots and
     * reordered by reorderCards.
     */
    private SceneNode[] cardOrder = new SceneNode[3];
    /**
     * Scores of the current runway card by item type 1 to 3, with index 0 left at -10; -1 means no
     * item and -2 an item that excludes the style. cardDescriptions holds the matched feature text
     * per type.
     */
    private int[] cardScores = new int[4];
    private StringBuffer[] cardDescriptions = new StringBuffer[4];
    /**
     * Points earned by the current runway card, shown in the header and added a second time in
     * phase 8 while double-score time remains.
     */
    private int turnPoints = 0;
    /**
     * Focus regions, 0 for the clothing pool and 1 for the stage buttons; cycleSelection enables
     * only the one at selectionIndex.
     */
    private SceneNode[] stageSlots;
    /**
     * Index into stageSlots of the region with focus; it is -1 while an item is held on a panel,
     * because dropCard jumps to index -1, which enables no region.
     */
    private int selectionIndex = 0;
    private short[][] styleFeatures;
    private byte[][] styleWeights;
    private short[][] bonusStages;
    /**
     * Card style id of the previous runway card and how many consecutive cards shared it;
     * resetStreak clears both.
     */
    private int lastStyleId = -1;
    private int sameStyleStreak = 0;
    /**
     * Set by startNextCard when any item type of the current card scored -1; showResult then
     * grants no points and phase 5 skips the combo check.
     */
    private boolean hasUnmatched;
    private String dataName;
    private static int cardHeight;
    private int whichStage;
    /**
     * Fifteen result slots in a static field; each runway card is added to the slot at scoreCount
     * and its points go to the same index of scoreModels, where -1 marks an empty entry.
     */
    private static SceneNode[] scoreCards = new SceneNode[15];
    private int[] scoreModels = new int[15];
    /**
     * Index of the results slot for the current card; markDone sets -1 so the first increment in
     * startNextCard gives 0.
     */
    private int scoreCount;
    /**
     * scoreTarget follows score while the display is counting; paint shows scoreTarget minus
     * roundStartScore, the points earned since the last entry into state 1.
     */
    private int scoreTarget;
    private int roundStartScore;
    /**
     * A clothing node placed on a panel but not yet confirmed, and the pool wrapper it came from;
     * commitDragged returns it to that wrapper and handlePlacement confirms it.
     */
    private SceneNode pendingCard = null;
    private SceneNode dragNode = null;
    /**
     * Combo rules from combo.bin: each rule lists tags that must all be present on a card's items,
     * and the matching entry of ruleIds is the points scoreCard awards.
     */
    private short[][] ruleStyles;
    private short[] ruleIds;
    private int timeLimitMs;
    private int timeLimit2;
    private int initialTime;
    private short[] costs;
    private short[] thresholds;
    private byte[] bonusTimes;
    private byte[] bonusBoosts;
    /**
     * Style id of each card in deal order; the panel attribute named styleId stores an index into
     * this array, not the style id itself.
     */
    private short[] cardIds;
    /**
     * Per-card flag bits read by loadConfig: 16 means a bonus-time byte follows, 32 a boost byte,
     * and 4 lists the card's style among bonusStyleIds.
     */
    private byte[] cardFlags;
    private byte targetCount;
    private short[] styleOfCard;
    private byte[] styleCounts;
    /**
     * Per item type, the item ids not yet drawn into the pool, with -1 for drawn entries;
     * addRandomClothing refills a type once all of its items are drawn.
     */
    private short[][] stageCards;
    /**
     * Item types 0 to 3 that have at least one item in the level, in ascending order.
     */
    private byte[] availableStyles;
    private short[] bonusStyleIds;
    private short[] uniqueStyleIds;
    /**
     * Index in cardIds of the next card to deal; equal to the array length once the deck is used
     * up.
     */
    private short nextCardIndex;
    private int savedStage;
    private int pickedIndex;
    /**
     * One more than the highest threshold index reached, set by updateBonusTier; 3 or more counts
     * as a pass in setState(3).
     */
    private byte rank = 0;

    /**
     * Only stores the arguments; the scene graph and tables are built later by repeated initStep
     * calls. topY is the top bar height in pixels used throughout the layout.
     */
    StageScene(GameController game, String dataName) {
        this.game = game;
        loadStep = 0;
        state = 1;
        this.dataName = dataName;
        topY = 27;
    }

    /**
     * Runs one loading step per call and returns false until steps 0 to 7 have run; later calls
     * return true without advancing. The order matters: step 5 reads cardIds, targetCount and
     * availableStyles filled by step 4, and cardHeight from step 2.
     */
    final boolean initStep() {
        switch (loadStep) {
            case 0: {
                loadStyleTable("styles.bin");
                break;
            }
            case 1: {
                loadSlotTable("combo.bin");
                break;
            }
            case 2: {
                // Screens under 220 pixels use a fixed value; otherwise half the height below the
                // runway top, e.g. height 320 with the runway at 260 gives (320 - 260) >> 1 = 30,
                // because subtraction binds before the shift.
                if (GameApp.height < 220) {
                    cardHeight = 4;
                    break;
                }
                cardHeight = GameApp.height - getRunwayY() >> 1;
                break;
            }
            case 3: {
                // Indexed by item type; only types 1 to 3 get loaded item lists, and entry 0 stays
                // null.
                ClothingItem.table = new ClothingItem[1][4][];
                ClothingItem.table[0][1] =
                        loadClothingItems("ClothingItems_Female_Shirts");
                ClothingItem.table[0][2] =
                        loadClothingItems("ClothingItems_Female_Pants");
                ClothingItem.table[0][3] =
                        loadClothingItems("ClothingItems_Female_Shoes");
                break;
            }
            case 4: {
                loadConfig(dataName);
                break;
            }
            case 5: {
                bgNode = new SceneNode();
                bgNode.setEnabled(true);
                runwayNode = new SceneNode();
                runwayNode.setEnabled(true);
                rootNode = new SceneNode();
                rootNode.setEnabled(true);
                rootNode.setPosition(0, 0);
                // rootNode and cameraNode hang under runwayNode, whose selectable flag update
                // checks before running the timers.
                runwayNode.attach(rootNode, false, null);
                cameraNode = new SceneNode();
                cameraNode.attach(NodeFactory.createSpriteNode((short) 247, 0, 0, 20, 0, false), false, null);
                runwayNode.attach(cameraNode, false, null);
                addTopBars(rootNode);
                titleNode = new SceneNode((byte) 22);
                stagesList = new SceneNode();
                stagesList.addComponent(new Grid((byte) 0));
                stagesList.setHighlighted(false);
                rootNode.attach(stagesList, false, null);
                rootNode.attach(titleNode, false, stagesList);
                // Builds three storage slots and their stage buttons. With width 240 and image
                // width 60: gap = (240 - 180) / 3 = 20 and left = (240 - 80) / 2 * col = 80 * col,
                // so the slots sit at x 10, 90 and 170.
                for (int col = 0; col < 3; col++) {
                    int imgW = Assets.getImage((short) 113).getWidth();
                    int gap = (GameApp.width - imgW * 3) / 3;
                    int left = (GameApp.width - (imgW + gap)) / 2 * col;
                    int rowY = topY;
                    int cx = left + (gap >> 1);
                    SceneNode storageSlot = new SceneNode((byte) 23);
                    storageSlot.setPosition(cx, rowY);
                    SceneNode slot = new SceneNode(IDS_SELECTABLE_CARD);
                    slot.addComponent(new ImageItem((short) 113, 20, 0, 4));
                    int imgH = Assets.getHeight((short) 113);
                    // Label offset near the bottom of the slot image, e.g. an image height of 60
                    // gives 60 - 5 = 55.
                    int offY = imgH - imgH / 12;
                    storageSlot.attach(slot, false, null);
                    SceneNode text = NodeFactory.createTextNode("lala", (byte) 5, 26, 9, 3, (byte) 0, offY, -1, false);
                    TextBlock.fromNode(text).layout();
                    slot.attach(text, false, null);
                    storageSlot.addComponent(new Counter(this));
                    // The stage attribute ties the slot, its button and later its panel to the
                    // same index in stagesList.
                    Attributes.setAttribute(storageSlot, "stage", col);
                    SceneNode card = NodeFactory.createButtonNode(null, (byte) 26, cx + 52, rowY + 13,
                            new short[]{58, 58, 58}, this, 24, (byte) 1);
                    card.addComponent(new Action(false));
                    Attributes.setAttribute(card, "stage", col);
                    card.setHighlighted(false);
                    stagesList.attach(card, false, null);
                    // Reallocated after each button is attached, so after the loop it holds one
                    // entry per stage button.
                    stageWasOn = new boolean[stagesList.getChildren().length];
                    // Must follow the button attach above, because setStageVisual looks the button
                    // up in stagesList by this slot's stage attribute.
                    setStageVisual(storageSlot, false);
                    titleNode.attach(storageSlot, false, null);
                }
                // Pool of clothing items along the runway, laid out by a paging Grid.
                cardRoot = new SceneNode((byte) 21);
                cardRoot.setPosition(GameApp.centerX, getRunwayY());
                cameraNode.setPosition(GameApp.centerX, getRunwayY() + getRunwayHeight() / 2);
                rootNode.attach(cardRoot, false, null);
                cardRoot.addComponent(new Grid(Grid.PAGER,
                        GameApp.width - GameApp.width / 10,
                        GameApp.height,
                        GameApp.width / 5));
                // fill the runway pool, always topping up the least represented clothing type
                while (countChildrenOfType(cardRoot, 1, -1) < targetCount) {
                    // Tops up whichever type has the fewest items: it starts from a random type
                    // and switches to any type with a strictly smaller count. With counts 2, 1, 1
                    // and a random pick of the first type, the second type is chosen; the loop
                    // stops once the pool holds targetCount items.
                    int randomIndex = Random.nextInt(0, availableStyles.length);
                    byte bestStyle = availableStyles[randomIndex];
                    int bestCount = countChildrenOfType(cardRoot, 1, bestStyle);
                    for (int i = 0; i < availableStyles.length; i++) {
                        byte s = availableStyles[i];
                        int c;
                        if ((c = countChildrenOfType(cardRoot, 1, s)) < bestCount) {
                            bestCount = c;
                            bestStyle = s;
                        }
                    }
                    addRandomClothing(cardRoot, bestStyle, null);
                }
                SceneNode hud = new SceneNode();
                hintNode = new SceneNode((byte) 51);
                hintNode.addComponent(new ImageItem((short) 314, 0, 20));
                hintNode.addComponent(new Action());
                hud.addComponent(new ImageItem((short) 318, 20, 0, 0));
                hud.addComponent(new ImageItem((short) 262, 24, GameApp.width, 0));
                hud.attach(hintNode, false, null);
                rootNode.attach(hud, false, null);
                // The countdown starts at the limit loaded by loadConfig, and the label shows
                // whole seconds.
                timeLeft = timeLimitMs;
                timeText = new SceneNode();
                timeText.setPosition(38, 16);
                timeText.addComponent(new TextBlock("" + timeLeft / 1000, (byte) 1));
                hud.addChild(timeText);
                countText = new SceneNode();
                countText.setPosition(135, 16);
                countText.addComponent(new TextBlock("0", (byte) 1));
                hud.addChild(countText);
                Assets.getHeight((short) 314);
                timeBar = new SceneNode();
                timeBar.setPosition(GameApp.centerX, 21);
                timeBar.addComponent(new TextBlock(GameController.getString(33), (byte) 1));
                bonusTimeText = new SceneNode();
                bonusTimeText.setPosition(GameApp.centerX, 21);
                bonusTimeText.addComponent(new TextBlock(GameController.getString(51), (byte) 1));
                rootNode.addChild(timeBar);
                rootNode.addChild(bonusTimeText);
                // Both timer labels stay hidden until update finds their timers running.
                timeBar.setActive(false);
                bonusTimeText.setActive(false);
                runwayMenu = new SceneNode();
                game.getRootScreen().addChild(runwayMenu);
                runwayMenu.setVisible(false);
                menuNode = new SceneNode();
                mMenuHeader = new SceneNode();
                menuNode.addChild(mMenuHeader);
                mMenuFooter = new SceneNode();
                menuNode.addChild(mMenuFooter);
                game.getRootScreen().addChild(menuNode);
                menuNode.setHighlighted(false);
                menuNode.setActive(false);
                // Deals the first cards into the three slots without moving the slot selection.
                fillStageSlots(false);
                scoreNode = new SceneNode();
                scoreNode.addChild(NodeFactory.createSpriteNode((short) 17, 0, 0, 20, 0, false));
                scoreLabel = new SceneNode();
                scoreNode.addChild(scoreLabel);
                // The static result slots are replaced for this level; -1 in scoreModels marks an
                // unused slot.
                for (int i = 0; i < scoreCards.length; i++) {
                    scoreCards[i] = new SceneNode();
                    scoreCards[i].setPosition(GameApp.width / 4, GameApp.height / 5);
                    scoreCards[i].setVisible(false);
                    scoreModels[i] = -1;
                }
                game.getRootScreen().addChild(scoreNode);
                scoreNode.setVisible(false);
                // The order fixes the meaning of selectionIndex: 0 is the pool and 1 the stage
                // buttons.
                stageSlots = new SceneNode[]{cardRoot, stagesList};
                stageSlots[0].setEnabled(true);
                bgNode.addChild(runwayNode);
                game.getRootScreen().addChild(bgNode);
                break;
            }
            case 6: {
                Assets.getImage((short) 270);
                Assets.getImage((short) 271);
                break;
            }
            case 7: {
                break;
            }
            default: {
                GameController.collectGarbage();
                return true;
            }
        }
        GameController.collectGarbage();
        ++loadStep;
        return false;
    }

    /**
     * Wraps a pool item in an overlay node whose MessageHandler reports to this scene; onCommand
     * stores a clicked wrapper as pendingEvent, and update then places its clothing node on a
     * panel.
     */
    private SceneNode wrapWithHandler(SceneNode parent) {
        SceneNode wrapper = new SceneNode(IDS_OVERLAY);
        MessageHandler handler = new MessageHandler();
        wrapper.addComponent(handler);
        wrapper.addComponent(new Action());
        handler.owner = this;
        parent.attach(wrapper, false, null);
        return wrapper;
    }

    /**
     * Builds a clothing node carrying NodeData with the item's type and id under the clothing node
     * key. The animated form adds a thumbnail layer behind the image, given cardHeight as its
     * value on screens of 220 pixels or more.
     */
    private SceneNode createClothingNode(ClothingItem item, boolean animated) {
        int slot = ClothingItem.slotOf(item.id);
        SceneNode node = new SceneNode(IDS_CLOTHING_NODE);
        node.setEnabled(true);
        NodeData data = new NodeData(slot, item.id);
        data.owner = this;
        node.addComponent(data);
        if (animated) {
            SceneNode backWrap = new SceneNode(IDS_CLOTHING_PANEL_DARK_BLUE);
            backWrap.setEnabled(true);
            int anchor = 3;
            if (GameApp.height < 220) {
                anchor = 17;
            } else {
                backWrap.setValue(cardHeight);
            }
            ImageItem backImg = new ImageItem(item.id, 0, anchor);
            backImg.setFlags(ImageItem.FLAG_THUMBNAIL);
            backImg.init();
            backWrap.addComponent(backImg);
            node.attach(backWrap, false, null);
        }
        // The front image layer is added in both forms; panels built by createStageCards, which
        // pass false, have only this layer.
        SceneNode frontWrap = new SceneNode(IDS_CLOTHING_PANEL_WHITE);
        frontWrap.setEnabled(true);
        frontWrap.addComponent(new ImageItem(item.id, 0, 20));
        node.attach(frontWrap, false, null);
        return node;
    }

    private static void attachHighlighted(SceneNode row, SceneNode child) {
        row.attach(child, false, null);
        row.setHighlighted(true);
    }

    /**
     * Builds an empty style panel. Children 18, 19 and 20 are the areas for item types 1, 2 and 3
     * (see typeToNodeKey); 18 and 19 carry the marker images that setMarked toggles, and 15 holds
     * the frame.
     */
    private static SceneNode createPanel(short frameId) {
        SceneNode root = new SceneNode(IDS_CLOTHING_PANEL_BLUE);
        root.addComponent(new ImageItem((short) 40, 0, 20));
        SceneNode dropZone = new SceneNode((byte) 15);
        SceneNode type = new SceneNode((byte) 16);
        dropZone.attach(type, false, null);
        SceneNode frame = new SceneNode((byte) 17);
        frame.addComponent(new ImageItem(frameId, 0, 20));
        dropZone.attach(frame, false, null);
        SceneNode number = new SceneNode((byte) 20);
        SceneNode plainFrame = new SceneNode((byte) 19);
        plainFrame.addComponent(new ImageItem((short) 221, 0, 20));
        SceneNode printedFrame = new SceneNode((byte) 18);
        printedFrame.addComponent(new ImageItem((short) 222, 0, 20));
        // The attach order sets the initial area order; sortStageTypes later reorders these areas
        // by the type of item they hold.
        root.attach(printedFrame, false, null);
        root.attach(number, false, null);
        root.attach(plainFrame, false, null);
        root.attach(dropZone, false, null);
        return root;
    }

    /**
     * First slot holding a panel, or -1 if none does; used once time has run out to choose where
     * play resumes.
     */
    private int findFilledStageSlot() {
        SceneNode[] slots = titleNode.getChildren();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null
                    && slots[i].findChild(IDS_CLOTHING_PANEL_BLUE) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Deals up to three cards, each into the first slot without a panel, then refreshes every
     * slot. Returns true when no slot holds a panel, which setState turns into the results screen.
     */
    private boolean fillStageSlots(boolean fromGift) {
        for (int s = 0; s < 3; s++) {
            SceneNode emptySlot = null;
            SceneNode[] slotCells = titleNode.getChildren();
            for (int j = 0; j < slotCells.length; j++) {
                if (slotCells[j] != null
                        && slotCells[j].findChild(IDS_CLOTHING_PANEL_BLUE) == null) {
                    emptySlot = slotCells[j];
                    break;
                }
            }
            if (emptySlot != null) {
                short cardIndex;
                // An exhausted deck leaves the slot empty.
                if (nextCardIndex >= cardIds.length) {
                    cardIndex = -1;
                } else {
                    cardIndex = nextCardIndex++;
                }
                if (cardIndex >= 0) {
                    short styleId = cardIds[cardIndex];
                    // Card label strings start at id 84 plus the style id.
                    String text = GameController.getString(styleId + 84);
                    short stage = (short) Attributes.getIntAttribute(emptySlot, "stage", -1);
                    SceneNode panel = createPanel((short) 131);
                    // Stores the card index so cardIds can be reached from the panel later.
                    Attributes.setAttribute(panel, "styleId", cardIndex);
                    Attributes.setAttribute(panel, "stage", stage);
                    panel.setPosition(-6, 14);
                    emptySlot.attach(panel, false, null);
                    NodeFactory.setText(
                            emptySlot.findChild(IDS_SELECTABLE_CARD).findChild((byte) 5),
                            text);
                    setStageVisual(emptySlot, false);
                    // A card's bonus seconds replace the remaining timer rather than adding to it,
                    // e.g. 5 gives 5000 ms.
                    if (bonusTimes[cardIndex] > 0) {
                        doubleScoreMs = bonusTimes[cardIndex] * 1000;
                    }
                    if (bonusBoosts[cardIndex] > 0) {
                        bonusTimeMs = bonusBoosts[cardIndex] * 1000;
                    }
                }
            }
        }
        // Second pass: slots with a panel are checked again for completeness, while empty slots
        // lose their button and their selection.
        int filledSlots = 0;
        SceneNode[] allSlots = titleNode.getChildren();
        for (int i = 0; i < allSlots.length; i++) {
            if (Action.getAction(allSlots[i].findChild(IDS_SELECTABLE_CARD)) != null) {
                Action action = Action.getAction(allSlots[i].findChild(IDS_SELECTABLE_CARD));
                action.trigger(Action.END);
            }
            if (allSlots[i].findChild(IDS_CLOTHING_PANEL_BLUE) != null) {
                placeCard(allSlots[i]);
                ++filledSlots;
            } else {
                setStageVisual(allSlots[i], false);
                SceneNode[] rows = stagesList.getChildren();
                rows[i].setActive(false);
                allSlots[i].setHighlighted(false);
                allSlots[i].setActive(false);
            }
        }
        // Shows panels in play plus undealt cards, e.g. 3 filled slots and 10 cards with 5 dealt
        // gives 3 + 10 - 5 = 8.
        NodeFactory.setText(countText, "" + (filledSlots + cardIds.length - nextCardIndex));
        if (filledSlots == 0) {
            return true;
        }
        // After a deal made on entering play, the selection moves forward onto a selectable slot.
        if (fromGift) {
            moveSelection(true);
        }
        return false;
    }

    /**
     * Top of the runway area: the larger of the screen height minus a font-derived size and the
     * slot image width below the top bar. With height 320, a size of 40 and a width of 60 it is
     * max(280, 87) = 280.
     */
    private int getRunwayY() {
        return Math.max(GameApp.height - GameController.computeFontSize(57),
                Assets.getWidth((short) 113) + topY);
    }

    /**
     * Adds three filled bars: the top bar of height topY, a band starting at topY, and the runway
     * band from getRunwayY down to the bottom of the screen.
     */
    private void addTopBars(SceneNode root) {
        SceneNode topBar = new SceneNode();
        topBar.addComponent(new Button(0, 20)
                .configure(GameApp.width, topY, 0, true));
        root.attach(topBar, false, null);
        SceneNode bgBar = new SceneNode();
        bgBar.setPosition(0, topY);
        bgBar.addComponent(new Button(0, 20)
                .configure(GameApp.width, getRunwayY(), 12962264, true));
        root.attach(bgBar, false, null);
        SceneNode runwayBar = new SceneNode();
        runwayBar.setPosition(0, getRunwayY());
        runwayBar.addComponent(new Button(0, 20)
                .configure(GameApp.width,
                        GameApp.height - getRunwayY(), 12239062, true));
        root.attach(runwayBar, false, null);
    }

    /**
     * Returns the panel of the selectable slot before or after the slot containing from, or null
     * at either end. from must sit under one of titleNode's children, since the outer loop only
     * ends by finding that slot.
     */
    private SceneNode findNextCard(boolean backward, SceneNode from) {
        SceneNode currentCase = titleNode.firstChild;
        SceneNode found = null;
        while (true) {
            boolean belongs = false;
            // Walks up from's ancestors to see whether currentCase contains it.
            for (SceneNode p = from.parent; p != null; p = p.parent) {
                if (p == currentCase) {
                    belongs = true;
                    break;
                }
            }
            if (belongs) {
                do {
                    if (backward) {
                        currentCase = titleNode.previousOf(currentCase);
                    } else {
                        currentCase = currentCase.nextSibling;
                    }
                    if (currentCase != null && currentCase.hasFlag(SceneNode.FLAG_SELECTABLE)) {
                        found = currentCase;
                        break;
                    }
                } while (currentCase != null);
                if (found != null) {
                    return found.findChild(IDS_CLOTHING_PANEL_BLUE);
                }
                return null;
            }
            currentCase = currentCase.nextSibling;
        }
    }

    /**
     * Picks the panel that should receive a pool item: with three slots they are tried middle
     * first (order 1, 0, 2), otherwise 0 then 1, skipping slots that are not selectable or where
     * the item's type is already taken. Returns null only when no slot is selectable.
     */
    private SceneNode findCardForType(SceneNode current) {
        while (true) {
            byte wantedSlot = 0;
            NodeData data = null;
            if (current != null
                    && (data = (NodeData) current.getComponent(IDS_CLOTHING_NODE)) != null) {
                wantedSlot = data.getKind();
            }
            SceneNode[] caseList = titleNode.getChildren();
            SceneNode found = null;
            int[] playOrder;
            if (caseList.length > 2) {
                playOrder = new int[]{1, 0, 2};
            } else {
                playOrder = new int[]{0, 1};
            }
            for (int i = 0; i < caseList.length; i++) {
                int order = playOrder[i];
                if (order >= caseList.length || caseList[order] == null
                        || !caseList[order].hasFlag(SceneNode.FLAG_SELECTABLE)) {
                    continue;
                }
                // Without a type, which is also the case on the retry, the first selectable slot
                // wins.
                if (wantedSlot <= 0) {
                    found = caseList[order];
                    break;
                }
                SceneNode caseCard = caseList[order].findChild(IDS_CLOTHING_PANEL_BLUE);
                boolean occupied;
                // A dress needs both the shirt and pants areas free, and shirts or pants cannot go
                // onto a panel already wearing a dress; e.g. pants aimed at a middle panel with a
                // dress move on to the left panel.
                if (data != null && data.isDress()) {
                    occupied = wearsDress(caseCard)
                            || caseCard.findChild(typeToNodeKey(1)).findChild(IDS_CLOTHING_NODE) != null
                            || caseCard.findChild(typeToNodeKey(2)).findChild(IDS_CLOTHING_NODE) != null;
                } else if ((wantedSlot == 1 || wantedSlot == 2) && wearsDress(caseCard)) {
                    occupied = true;
                } else {
                    occupied = caseCard.findChild(typeToNodeKey(wantedSlot))
                            .findChild(IDS_CLOTHING_NODE) != null;
                }
                if (occupied) {
                    continue;
                }
                found = caseList[order];
                break;
            }
            if (found != null) {
                return found.findChild(IDS_CLOTHING_PANEL_BLUE);
            }
            if (wantedSlot > 0) {
                // no free place for this type; fall back to any open stage
                current = null;
                continue;
            }
            return null;
        }
    }

    /**
     * Drops the static item table so it is rebuilt at the next load; always returns true.
     */
    public static boolean clearClothingCache() {
        ClothingItem.table = null;
        return true;
    }

    /**
     * Marks the stage button matching the slot's stage attribute as active with palette 57 or
     * inactive with 58, lays the buttons out again and highlights stagesList only if some button
     * is selectable. The slot must carry a valid stage attribute.
     */
    private void setStageVisual(SceneNode slot, boolean active) {
        int stageIdx = Attributes.getIntAttribute(slot, "stage", -1);
        SceneNode[] stages = stagesList.getChildren();
        SceneNode node;
        if ((node = stages[stageIdx]) != null) {
            int icon = 57;
            if (!active) {
                icon = 58;
            }
            node.setHighlighted(active);
            node.setActive(true);
            NodeFactory.applyPalette(node, new short[]{(short) icon,
                    (short) icon, (short) icon});
        }
        Grid.forNode(stagesList).layout();
        stagesList.setHighlighted(false);
        for (int i = 0; i < stages.length; i++) {
            if (stages[i].hasFlag(SceneNode.FLAG_SELECTABLE)) {
                stagesList.setHighlighted(true);
            }
        }
    }

    /**
     * Rebuilds cardOrder from the storage slots (id 23) in child order, storing the panel if it is
     * complete and null otherwise.
     */
    private void refreshSlots() {
        SceneNode[] slots = titleNode.getChildren();
        int n = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].id == 23) {
                if (isCompleteCard(slots[i])) {
                    cardOrder[n++] = slots[i].findChild(IDS_CLOTHING_PANEL_BLUE);
                } else {
                    cardOrder[n++] = null;
                }
            }
        }
    }

    /**
     * A panel is complete when all three areas hold an item, or when the shirt area holds a dress
     * and the shoes area holds an item.
     */
    private boolean isCompleteCard(SceneNode slot) {
        SceneNode card;
        if ((card = slot.findChild(IDS_CLOTHING_PANEL_BLUE)) != null) {
            if (card.findChild((byte) 19).firstChild != null
                    && card.findChild((byte) 18).firstChild != null
                    && card.findChild((byte) 20).firstChild != null) {
                return true;
            }
            if (wearsDress(card) && card.findChild((byte) 20).firstChild != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the slot's stage button and cardOrder after the panel's contents change.
     */
    private void placeCard(SceneNode slot) {
        if (isCompleteCard(slot)) {
            setStageVisual(slot, true);
        } else {
            setStageVisual(slot, false);
        }
        refreshSlots();
    }

    /**
     * Wraps currentStage: past the end goes to 0 and below 0 to the last slot, e.g. -1 with three
     * slots becomes 2.
     */
    private SceneNode currentStageNode() {
        SceneNode[] ss = titleNode.getChildren();
        if (currentStage >= ss.length) {
            currentStage = 0;
        }
        if (currentStage < 0) {
            currentStage = ss.length - 1;
        }
        return ss[currentStage];
    }

    /**
     * Steps currentStage until it lands on a selectable slot, wrapping at both ends; at least one
     * slot must be selectable for the loop to end.
     */
    private void moveSelection(boolean forward) {
        do {
            if (forward) {
                ++currentStage;
            } else {
                --currentStage;
            }
        } while (!currentStageNode().hasFlag(SceneNode.FLAG_SELECTABLE));
    }

    /**
     * With little time left, attaches an Action to the current slot label and to the hint node
     * once; when time is out, sets timeUp and switches to the runway state, whose entry shows the
     * time-up message.
     */
    private void updateHint(boolean timeLow) {
        if (currentStageNode() != null) {
            if (timeLow) {
                if (Action.getAction(currentStageNode().findChild(IDS_SELECTABLE_CARD)) == null) {
                    currentStageNode().findChild(IDS_SELECTABLE_CARD)
                            .addComponent(new Action(true));
                    hintNode.addComponent(new Action(true));
                }
            } else {
                timeUp = true;
                setState(2);
            }
        }
    }

    /**
     * Per-frame tick: advances the score display, runs the timers and camera tracking during play,
     * updates the button labels and finally places any pool item clicked since the last frame.
     */
    public final void update() {
        if (shownScore < score) {
            shownScore += SCORE_COUNT_STEP;
            if (shownScore > score) {
                shownScore = score;
            }
            scoreTarget = score;
        }
        switch (state) {
            case 1: {
                if (!timeUp) {
                    // The timers only run while runwayNode carries the selectable flag.
                    if (runwayNode.hasFlag(SceneNode.FLAG_SELECTABLE)) {
                        int prevTime = timeLeft;
                        // frameDelta is subtracted from all three timers, which may dip below 0
                        // before being clamped further down.
                        timeLeft = (int) (timeLeft - game.frameDelta);
                        doubleScoreMs = (int) (doubleScoreMs - game.frameDelta);
                        bonusTimeMs = (int) (bonusTimeMs - game.frameDelta);
                        // Expired double-score time ends the label's Action and hides it; while
                        // time runs the label is shown and an Action is added once.
                        if (doubleScoreMs <= 0) {
                            if (Action.getAction(timeBar) != null) {
                                Action.getAction(timeBar).trigger(Action.END);
                            }
                            doubleScoreMs = 0;
                            timeBar.setActive(false);
                        } else {
                            timeBar.setActive(true);
                            if (Action.getAction(timeBar) == null) {
                                timeBar.addComponent(new Action(true));
                            }
                        }
                        if (bonusTimeMs <= 0) {
                            if (Action.getAction(bonusTimeText) != null) {
                                Action.getAction(bonusTimeText).trigger(Action.END);
                            }
                            bonusTimeMs = 0;
                            bonusTimeText.setActive(false);
                        } else if (bonusTimeMs <= TIME_BAR_THRESHOLD_MS) {
                            bonusTimeText.setActive(true);
                            if (Action.getAction(bonusTimeText) == null) {
                                bonusTimeText.addComponent(new Action(true));
                            }
                        } else {
                            bonusTimeText.setActive(true);
                        }
                        // updateHint(true) is called every frame under the threshold, and
                        // updateHint(false) ends play when the clock reaches 0.
                        if (timeLeft <= HINT_SHOW_MS) {
                            updateHint(true);
                        }
                        if (timeLeft <= 0) {
                            timeLeft = 0;
                            updateHint(false);
                        }
                        // The label changes only when the whole second changes: 16010 to 15980
                        // rewrites it to 15, while 15990 to 15950 does not.
                        if (timeLeft / 1000 != prevTime / 1000) {
                            NodeFactory.setText(timeText, "" + timeLeft / 1000);
                        }
                        // While the stage buttons have focus, the camera jumps to a button on the
                        // frame it gains focus, and whichStage records it for paint.
                        if (selectionIndex == 1) {
                            SceneNode[] stages;
                            if ((stages = stagesList.getChildren()) != null) {
                                for (int i = 0; i < stages.length; i++) {
                                    if (stages[i].isFocused() && !stageWasOn[i]) {
                                        cameraNode.setPosition(
                                                stages[i].position.x
                                                        - Assets.getWidth((short) 57) / 2,
                                                stages[i].position.y + (Assets.getWidth((short) 57) << 1) / 3);
                                        whichStage = i;
                                        System.out.println("________________________________whichStage= " + whichStage);
                                    }
                                    stageWasOn[i] = stages[i].isFocused();
                                }
                            }
                        } else {
                            // With focus elsewhere the history is cleared, so the next focus on
                            // any button moves the camera again.
                            SceneNode[] stages;
                            if ((stages = stagesList.getChildren()) != null) {
                                for (int i = 0; i < stages.length; i++) {
                                    stageWasOn[i] = false;
                                }
                            }
                        }
                    }
                    break;
                }
                game.setButtonText(21, 10);
                break;
            }
            // On the results screen the leaderboard mode puts a different label on the same
            // button.
            case 9: {
                if (endMode == MENU_LEADERBOARD) {
                    game.setButtonText(21, 24);
                    break;
                }
                game.setButtonText(21, 10);
                break;
            }
            default:
                break;
        }
        // Clicks recorded by onCommand are applied here; pendingEvent is cleared even when the
        // wrapper holds no clothing node.
        if (pendingEvent != null) {
            SceneNode item;
            if ((item = pendingEvent.findChild(IDS_CLOTHING_NODE)) != null) {
                dropCard(findCardForType(item), item, pendingEvent);
            }
            pendingEvent = null;
        }
    }

    /**
     * Returns the held item: a fresh copy goes back into its pool wrapper and the node on the
     * panel is detached. dragNode must be set whenever pendingCard is, as dropCard does when given
     * a source.
     */
    private void commitDragged() {
        if (pendingCard == null) {
            return;
        }
        SceneNode clone = createClothingNode(
                getClothingItem(pendingCard), true);
        dragNode.attach(clone, false, null);
        dragNode.setHighlighted(true);
        pendingCard.detach();
        dragNode = null;
        pendingCard = null;
    }

    /**
     * Queues panels for the runway and switches to state 2. With apply, the complete panels come
     * from cardOrder, and those whose card style equals lastStyleId are bubbled to the front so
     * they can extend the streak; e.g. [A, B, C] with C matching becomes [C, A, B]. Without apply
     * the caller has already filled selectedCards.
     */
    private void reorderCards(boolean apply) {
        if (apply) {
            if (lastStyleId != -1) {
                for (int i = 0; i < cardOrder.length; i++) {
                    if (cardOrder[i] != null
                            && cardIds[Attributes.getIntAttribute(cardOrder[i],
                            "styleId", -1)] == lastStyleId) {
                        for (int j = i; j > 0; j--) {
                            SceneNode t = cardOrder[j - 1];
                            cardOrder[j - 1] = cardOrder[j];
                            cardOrder[j] = t;
                        }
                    }
                }
            }
            for (int i = 0; i < selectedCards.length; i++) {
                selectedCards[i] = cardOrder[i];
            }
        }
        // A held item goes back to the pool before the runway starts; commitDragged clears
        // pendingCard, so it does its work at most once here.
        for (int i = 0; i < selectedCards.length; i++) {
            if (selectedCards[i] != null && pendingCard != null) {
                commitDragged();
            }
        }
        setState(2);
    }

    /**
     * Ends the card's Action and highlights the runway node.
     */
    private void setCardState(SceneNode card, boolean state) {
        card.trigger(Action.END);
        runwayNode.setHighlighted(true);
    }

    /**
     * Handles messages from nodes: message 4 cancels a held item, and message 5 is a click whose
     * meaning depends on the node id and its parent's id. Handled clicks end with resetCommand.
     */
    public final void onCommand(SceneNode evt, int message) {
        System.out.println("________________________________________________LevelRunway-> onMessage()");
        // In the style menu (state 8) only a click counts: the menu item id indexes
        // uniqueStyleIds, and the chosen style replaces the picked slot's card in cardIds before
        // play resumes.
        if (state == 8) {
            if (message == 5) {
                SceneNode[] stages = titleNode.getChildren();
                SceneNode stageCard = stages[pickedIndex].findChild(IDS_CLOTHING_PANEL_BLUE);
                cardIds[Attributes.getIntAttribute(stageCard, "styleId", -1)] =
                        uniqueStyleIds[evt.id];
                SceneNode txt = stages[pickedIndex]
                        .findChild(IDS_SELECTABLE_CARD)
                        .findChild((byte) 5);
                short styleId = cardIds[Attributes.getIntAttribute(stageCard, "styleId", -1)];
                NodeFactory.setText(txt, GameController.getString(styleId + 84));
                GameController.getInstance().resetCommand();
                setState(1);
            }
            return;
        }
        switch (message) {
            // Message 4 on a clothing node returns it to the pool, moves focus to the pool region
            // and centres the camera on the runway again.
            case 4: {
                if (evt.id == IDS_CLOTHING_NODE) {
                    commitDragged();
                    selectionIndex = cycleSelection(stageSlots, 4,
                            selectionIndex, indexOf(stageSlots, cardRoot));
                    cameraNode.setPosition(GameApp.centerX,
                            getRunwayY() + getRunwayHeight() / 2);
                    GameController.getInstance().resetCommand();
                }
                break;
            }
            case 5: {
                // Pool wrappers are queued for update; a stage button pressed during play sends
                // only that slot's panel to the runway, and only if the panel is complete.
                if (evt.id != 1) {
                    if (evt.id == IDS_OVERLAY) {
                        pendingEvent = evt;
                    } else if (evt.id == 26 && state == 1) {
                        SceneNode stageNode = titleNode.getChildren()[
                                Attributes.getIntAttribute(evt, "stage", -1)];
                        for (int i = 0; i < selectedCards.length; i++) {
                            selectedCards[i] = null;
                        }
                        selectedCards[0] = stageNode.findChild(IDS_CLOTHING_PANEL_BLUE);
                        // whichStage is the slot's position among titleNode's children, which
                        // paint uses to place the round's points above it.
                        if (isCompleteCard(stageNode)) {
                            int index = -1;
                            if (stageNode != null) {
                                int n = 0;
                                for (SceneNode c = titleNode.firstChild; c != null; c = c.nextSibling) {
                                    if (c == stageNode) {
                                        index = n;
                                        break;
                                    }
                                    n++;
                                }
                            }
                            whichStage = index;
                            System.out.println("________________________________whichStage= " + whichStage);
                            reorderCards(false);
                        }
                        cameraNode.setPosition(GameApp.centerX,
                                getRunwayY() + getRunwayHeight() / 2);
                    }
                }
                // Button id 35 under 48 ends its owner's Action and highlights the runway menu
                // again.
                if (evt.id == 35 && evt.parent.id == 48) {
                    SceneNode owner = NodeFactory.componentOf(evt);
                    owner.trigger(Action.END);
                    menuNode.setHighlighted(true);
                }
                // Buttons 33 and 34 under 37 send cards to the runway: 33 takes all complete
                // panels, 34 keeps selectedCards as it is.
                if (evt.id == 33) {
                    if (evt.parent.id == 37) {
                        reorderCards(true);
                        setCardState(NodeFactory.componentOf(evt), false);
                    }
                } else if (evt.id == 34) {
                    if (evt.parent.id == 37) {
                        reorderCards(false);
                        setCardState(NodeFactory.componentOf(evt), false);
                    }
                } else {
                    // Any other id apart from a clothing node leaves without resetCommand; a click
                    // on a clothing node confirms its placement.
                    if (evt.id != 12) {
                        break;
                    }
                    handlePlacement(evt);
                    cameraNode.setPosition(GameApp.centerX,
                            getRunwayY() + getRunwayHeight() / 2);
                }
                GameController.getInstance().resetCommand();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Reorders a panel's three areas by the type of item they hold, counting empty areas as 0,
     * then attaches the frame zone last. E.g. types [3, 0, 1] in areas 18, 19, 20 sort to [0, 1,
     * 3], so the areas are attached as 19, 20, 18.
     */
    private void sortStageTypes(SceneNode slot) {
        SceneNode[] areas = new SceneNode[3];
        areas[0] = slot.findChild((byte) 18);
        areas[1] = slot.findChild((byte) 19);
        areas[2] = slot.findChild((byte) 20);
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            if (getClothingItem(areas[i]) != null) {
                ids[i] = getClothingItem(areas[i]).slot;
            } else {
                ids[i] = 0;
            }
        }
        // Bubble sort over three entries; done is true when a swap happened, so the loop repeats
        // until a pass makes no swap.
        boolean done;
        do {
            done = false;
            for (int i = 0; i < ids.length - 1; i++) {
                if (ids[i] > ids[i + 1]) {
                    SceneNode tn = areas[i];
                    int ti = ids[i];
                    areas[i] = areas[i + 1];
                    ids[i] = ids[i + 1];
                    areas[i + 1] = tn;
                    ids[i + 1] = ti;
                    done = true;
                }
            }
        } while (done);
        for (int i = 0; i < 3; i++) {
            slot.attach(areas[i], false, null);
        }
        slot.attach(slot.findChild((byte) 15), false, null);
    }

    /**
     * True when the shirt area holds a clothing node whose NodeData marks it as a dress.
     */
    private boolean wearsDress(SceneNode comboBlock) {
        SceneNode grid;
        SceneNode accSlot;
        if ((grid = comboBlock.findChild(typeToNodeKey(1))) != null
                && (accSlot = grid.findChild(IDS_CLOTHING_NODE)) != null) {
            return ((NodeData) accSlot.getComponent(IDS_CLOTHING_NODE)).isDress();
        }
        return false;
    }

    /**
     * Confirms a held item on its panel, whose node is zone's grandparent. A dress clears the
     * pants area and pants clear a dress, each returning the removed item to the pool. If the area
     * held another item, a copy of it goes to the pool wrapper the new item came from, so the two
     * swap places; focus then returns to the pool and the areas are sorted again.
     */
    private void handlePlacement(SceneNode zone) {
        game.playSoundIfEnabled(5);
        SceneNode combo = zone.parent.parent;
        NodeData zData = (NodeData) zone.getComponent(IDS_CLOTHING_NODE);
        if (zData.slot == 1 && zData.isDress()) {
            applyStyleSlot(combo, 2);
        } else if (zData.slot == 2 && wearsDress(combo)) {
            applyStyleSlot(combo, 1);
        }
        // The area's marker image is hidden once the area receives an item.
        SceneNode dropNode = combo.findChild(typeToNodeKey(zData.slot));
        ImageItem indicator;
        if ((indicator = (ImageItem) dropNode.getComponent(ImageItem.TYPE)) != null) {
            indicator.setActive(false);
        }
        SceneNode existing;
        // If the first clothing node in the area is not zone, it is an earlier item that gets
        // swapped out; otherwise the area held nothing else and only the drag Action ends.
        if ((existing = dropNode.findChild(IDS_CLOTHING_NODE)) != zone) {
            SceneNode tile = createClothingNode(getClothingItem(dropNode), true);
            dragNode.attach(tile, false, null);
            dragNode.setHighlighted(true);
            dropNode.removeChild(existing);
        } else {
            dragNode.trigger(Action.END);
            cardRoot.setListener(game);
        }
        // Links the NodeData to zone with value 2, the same value createStageCards uses for items
        // on a panel.
        zData.link(zone, 2);
        // Step 3 moves focus to the pool region at index 0.
        selectionIndex = cycleSelection(stageSlots, 3, selectionIndex, -1);
        placeCard(combo.parent);
        pendingCard = null;
        dragNode = null;
        sortStageTypes(combo);
    }

    /**
     * Puts a clothing node into the matching area of dropSlot as a held item and remembers it and
     * its source wrapper, so a later placement or cancel can finish the move. Does nothing when
     * there is no target panel.
     */
    private void dropCard(SceneNode dropSlot, SceneNode card, SceneNode source) {
        if (dropSlot == null) {
            return;
        }
        // Step 4 with target -1 enables no region and sets selectionIndex to -1 while the item is
        // held.
        selectionIndex = cycleSelection(stageSlots, 4, selectionIndex, -1);
        NodeData cardData = (NodeData) card.getComponent(IDS_CLOTHING_NODE);
        SceneNode panelSlot = dropSlot.findChild(typeToNodeKey(cardData.slot));
        // Pants moved onto a dress panel whose pants area is empty hide that area's marker.
        if (cardData.slot == 2 && wearsDress(dropSlot) && panelSlot.firstChild == null) {
            setMarked(dropSlot, 2, false);
        }
        panelSlot.attach(card, false, null);
        cardData.link(card, NodeData.HELD);
        // Centres the camera on the item's screen position, offset by half the panel image height.
        cameraNode.setPosition(
                card.getScreenPosition().x + Assets.getHeight((short) 40) / 2,
                card.getScreenPosition().y + Assets.getHeight((short) 40) / 2);
        card.setPosition(0, 0);
        pendingCard = card;
        if (source != null) {
            dragNode = source;
            dragNode.setHighlighted(false);
        }
        dropSlot.attach(panelSlot, false, null);
    }

    /**
     * Maps item types 1, 2 and 3 to panel area ids 18, 19 and 20; other values give -1, which
     * several callers reject by testing for a positive key.
     */
    private static byte typeToNodeKey(int slot) {
        switch (slot) {
            case 1:
                return 18;
            case 2:
                return 19;
            case 3:
                return 20;
            default:
                return -1;
        }
    }

    /**
     * Reads combo.bin: a byte rule count, then for each rule a short of points, a byte tag count
     * and that many short tags. A count of 0 or less leaves both tables unset, and any read error
     * returns false.
     */
    private boolean loadSlotTable(String fileName) {
        DataInputStream in = Assets.openStream(fileName);
        try {
            short count;
            if ((count = (short) in.readByte()) > 0) {
                ruleStyles = new short[count][];
                ruleIds = new short[count];
                for (int i = 0; i < ruleStyles.length; i++) {
                    ruleIds[i] = in.readShort();
                    byte n = in.readByte();
                    ruleStyles[i] = new short[n];
                    for (int j = 0; j < n; j++) {
                        ruleStyles[i][j] = in.readShort();
                    }
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads styles.bin: a short style count, then per style its id, used directly as the array
     * index so ids must be below the count, a byte count of (short feature, byte weight) pairs,
     * and a byte count of short item ids shown for that style in the bonus screen.
     */
    private boolean loadStyleTable(String fileName) {
        DataInputStream in = Assets.openStream(fileName);
        try {
            short styleCount = in.readShort();
            styleFeatures = new short[styleCount][];
            styleWeights = new byte[styleCount][];
            bonusStages = new short[styleCount][];
            for (int i = 0; i < styleCount; i++) {
                short sid = in.readShort();
                byte n = in.readByte();
                styleFeatures[sid] = new short[n];
                styleWeights[sid] = new byte[n];
                for (int j = 0; j < n; j++) {
                    styleFeatures[sid][j] = in.readShort();
                    styleWeights[sid][j] = in.readByte();
                }
                byte bn = in.readByte();
                bonusStages[sid] = new short[bn];
                for (int j = 0; j < bn; j++) {
                    bonusStages[sid][j] = in.readShort();
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the level file, named after the level with .bin added. Fields come in a fixed order,
     * some read only to skip them, and each optional table starts with a byte that must equal 1
     * followed by a byte length. Any read error returns false and keeps the fields read so far.
     */
    private boolean loadConfig(String fileName) {
        DataInputStream in = Assets.openStream(fileName + ".bin");
        try {
            in.readUTF();
            in.readByte();
            // Limits come as whole seconds plus half a second and then gain a fifth: a byte of 20
            // gives (20000 + 500) * 3 = 61500, then 61500 + 12300 = 73800 ms.
            timeLimitMs = (in.readByte() * 1000 + 500) * 3;
            timeLimit2 = in.readByte() * 1000 + 500;
            timeLimitMs += timeLimitMs / 5;
            timeLimit2 += timeLimit2 / 5;
            in.readShort();
            initialTime = in.readByte() * 1000;
            initialTime += initialTime / 5;
            in.readUTF();
            in.readUTF();
            in.readShort();
            byte n = in.readByte();
            if (n == 1) {
                n = in.readByte();
                costs = new short[n];
                for (int i = 0; i < n; i++) {
                    // Costs are stored multiplied by 10.
                    costs[i] = (short) (in.readShort() * 10);
                }
            }
            n = in.readByte();
            if (n == 1) {
                n = in.readByte();
                thresholds = new short[n];
                for (int i = 0; i < n; i++) {
                    thresholds[i] = in.readShort();
                }
            }
            n = in.readByte();
            if (n == 1) {
                n = in.readByte();
                for (int i = 0; i < n; i++) {
                    in.readShort();
                }
            }
            n = in.readByte();
            if (n == 1) {
                n = in.readByte();
                for (int i = 0; i < n; i++) {
                    in.readByte();
                }
            }
            n = in.readByte();
            if (n == 1) {
                n = in.readByte();
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (in.readByte() == 1) {
                            in.readShort();
                        }
                    }
                }
            }
            // Card table: per card a short style id, a flag byte, one skipped byte and the
            // optional bonus bytes selected by the flags.
            n = in.readByte();
            if (n == 1) {
                n = in.readByte();
                cardIds = new short[n];
                cardFlags = new byte[n];
                bonusTimes = new byte[n];
                bonusBoosts = new byte[n];
                nextCardIndex = 0;
                int bonusCount = 0;
                short[] unique = new short[n];
                int uc = 0;
                for (int i = 0; i < n; i++) {
                    cardIds[i] = in.readShort();
                    cardFlags[i] = in.readByte();
                    in.readByte();
                    if ((cardFlags[i] & 16) != 0) {
                        bonusTimes[i] = in.readByte();
                    }
                    if ((cardFlags[i] & 32) != 0) {
                        bonusBoosts[i] = in.readByte();
                    }
                    if ((cardFlags[i] & 4) != 0) {
                        ++bonusCount;
                    }
                    // Keeps first occurrences in deck order, e.g. ids 5, 3, 5, 7 give
                    // uniqueStyleIds 5, 3, 7.
                    boolean seen = false;
                    for (int k = 0; k < uc; k++) {
                        if (unique[k] == cardIds[i]) {
                            seen = true;
                        }
                    }
                    if (!seen) {
                        unique[uc++] = cardIds[i];
                    }
                }
                uniqueStyleIds = new short[uc];
                for (int i = 0; i < uc; i++) {
                    uniqueStyleIds[i] = unique[i];
                }
                // bonusStyleIds follows deck order and repeats a style if several flagged cards
                // share it.
                if (bonusCount > 0) {
                    bonusStyleIds = new short[bonusCount];
                    int k = 0;
                    for (int i = 0; i < n; i++) {
                        if ((cardFlags[i] & 4) != 0) {
                            bonusStyleIds[k++] = cardIds[i];
                        }
                    }
                }
            }
            // Pool section, read only when its flag byte and the following byte are 1: pool size,
            // a skipped string, and the item ids with counts, whose types fill availableStyles.
            n = in.readByte();
            if (n == 1) {
                if (in.readByte() == 1) {
                    targetCount = in.readByte();
                    in.readUTF();
                    byte sc = in.readByte();
                    styleOfCard = new short[sc];
                    styleCounts = new byte[sc];
                    for (int i = 0; i < sc; i++) {
                        styleOfCard[i] = in.readShort();
                        styleCounts[i] = in.readByte();
                    }
                    // collectCardsOfType allocates each type's draw pool as all -1, so the first
                    // draw of each type triggers a refill in addRandomClothing.
                    stageCards = new short[4][];
                    int typeCount = 0;
                    for (int t = 0; t < 4; t++) {
                        if (collectCardsOfType(t) != null) {
                            ++typeCount;
                        }
                    }
                    availableStyles = new byte[typeCount];
                    int k = 0;
                    for (byte t = 0; t < 4; t++) {
                        if (stageCards[t] != null) {
                            availableStyles[k++] = t;
                        }
                    }
                }
                in.readByte();
                in.readByte();
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads one item list: a short count, then per item a short id, a byte type, a byte that is 1
     * for a dress, a byte count of short tags and a byte count of short excluded style ids, left
     * null when that count is 0. Returns null on any read error.
     */
    private static ClothingItem[] loadClothingItems(String fileName) {
        DataInputStream in = Assets.openStream(fileName + ".bin");
        try {
            short count;
            ClothingItem[] result = new ClothingItem[count = in.readShort()];
            for (int i = 0; i < count; i++) {
                result[i] = new ClothingItem();
                result[i].id = in.readShort();
                result[i].slot = in.readByte();
                result[i].dress = in.readByte() == 1;
                byte tn = in.readByte();
                result[i].tags = new short[tn];
                for (int j = 0; j < tn; j++) {
                    result[i].tags[j] = in.readShort();
                }
                byte en;
                if ((en = in.readByte()) > 0) {
                    result[i].excludeIds = new short[en];
                    for (int j = 0; j < en; j++) {
                        result[i].excludeIds[j] = in.readShort();
                    }
                }
            }
            in.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts direct children of root whose clothing node has type slotKind; -1 counts every child
     * that holds a clothing node.
     */
    private static int countChildrenOfType(SceneNode root, int dummy, int slotKind) {
        int count = 0;
        SceneNode[] children;
        if ((children = root.getChildren()) != null) {
            for (int i = 0; i < children.length; i++) {
                SceneNode n;
                NodeData d;
                if ((n = children[i].findChild(IDS_CLOTHING_NODE)) != null
                        && (d = (NodeData) n.getComponent(IDS_CLOTHING_NODE)) != null
                        && (d.slot == slotKind || slotKind == -1)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Allocates the draw pool of one item type with one -1 entry per level item of that type and
     * returns it, or returns null and leaves the entry unset when the type has none.
     */
    private short[] collectCardsOfType(int slotType) {
        int count = 0;
        for (int i = 0; i < styleOfCard.length; i++) {
            if (ClothingItem.slotOf(styleOfCard[i]) == slotType) {
                ++count;
            }
        }
        if (count > 0) {
            stageCards[slotType] = new short[count];
            for (int i = 0; i < stageCards[slotType].length; i++) {
                stageCards[slotType][i] = -1;
            }
            return stageCards[slotType];
        }
        return null;
    }

    /**
     * Counts the items of the type still waiting to be drawn; stageCards[slotType] must exist.
     */
    private int countNonEmpty(int slotType) {
        int n = 0;
        for (int i = 0; i < stageCards[slotType].length; i++) {
            if (stageCards[slotType][i] != -1) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Draws a random undrawn item of the type, with no repeats until all have been drawn, and
     * wraps it into the pool under parent. The type must have a draw pool, as the types in
     * availableStyles do.
     */
    private void addRandomClothing(SceneNode parent, int slotType, SceneNode unused) {
        // refill the pool of this type once every item has been handed out
        if (countNonEmpty(slotType) <= 0) {
            int si = 0;
            for (int i = 0; i < styleOfCard.length; i++) {
                if (ClothingItem.slotOf(styleOfCard[i]) == slotType) {
                    stageCards[slotType][si++] = styleOfCard[i];
                }
            }
        }
        // Takes the index-th remaining entry: with [-1, 40, -1, 41] and index 1, item 41 is drawn
        // and its entry set to -1.
        int index = Random.nextInt(0, countNonEmpty(slotType));
        int found = 0;
        ClothingItem item = null;
        for (int i = 0; i < stageCards[slotType].length; i++) {
            if (stageCards[slotType][i] != -1 && found++ == index) {
                short cid = stageCards[slotType][i];
                stageCards[slotType][i] = -1;
                item = ClothingItem.byId(cid);
                break;
            }
        }
        attachHighlighted(wrapWithHandler(parent), createClothingNode(item, true));
    }

    /**
     * Puts a specific item back into the pool, where addRandomClothing would draw a random one.
     */
    private void assignClothing(SceneNode parent, ClothingItem item, SceneNode unused) {
        attachHighlighted(wrapWithHandler(parent), createClothingNode(item, true));
    }

    /**
     * Ends every slot label's Action, reactivates the labels and attaches a new Action only to the
     * label at index; -1 marks none.
     */
    private void highlightIndex(int index) {
        SceneNode[] slots = titleNode.getChildren();
        for (int i = 0; i < slots.length; i++) {
            SceneNode label = slots[i].findChild(IDS_SELECTABLE_CARD);
            Action action;
            if ((action = Action.getAction(label)) != null) {
                action.trigger(Action.END);
            }
            label.setActive(true);
            if (i == index) {
                label.addComponent(new Action(true));
            }
        }
    }

    /**
     * Acts on the slot chosen in states 6 and 7. State 6 puts copies of the panel's items into the
     * pool and dresses the panel with the pool item of each type that scores highest for the
     * card's style. Otherwise the slot index is kept and the style menu of state 8 opens.
     */
    private void stageSelected(int index) {
        highlightIndex(-1);
        if (state == 6) {
            SceneNode[] slots = titleNode.getChildren();
            SceneNode existing = slots[index].findChild(IDS_CLOTHING_PANEL_BLUE);
            applyStage(existing, true);
            // dress the stage with the best scoring item of every type
            for (int type = 1; type < 4; type++) {
                short styleId = cardIds[Attributes.getIntAttribute(existing, "styleId", -1)];
                SceneNode[] pool = cardRoot.getChildren();
                SceneNode best = null;
                int bestScore = -9999;
                if (pool != null) {
                    for (int i = 0; i < pool.length; i++) {
                        SceneNode item;
                        NodeData data;
                        int itemScore;
                        // The best score starts at -9999, so an item that excludes the style (-2)
                        // is still chosen when no better item of its type is in the pool.
                        if ((item = pool[i].findChild(IDS_CLOTHING_NODE)) != null
                                && (data = (NodeData) item.getComponent(IDS_CLOTHING_NODE)) != null
                                && data.slot == type
                                && (itemScore = scoreStyle(item, styleId, null)) > bestScore) {
                            best = item;
                            bestScore = itemScore;
                        }
                    }
                }
                // dropCard followed by handlePlacement performs the same hold-and-confirm steps as
                // a player's move.
                if (best != null) {
                    dropCard(existing, best, best.parent);
                    handlePlacement(best);
                }
            }
            setState(1);
            return;
        }
        pickedIndex = index;
        setState(8);
    }

    /**
     * Routes key actions by state: 6 opens the pause menu except in the leaderboard view, 5
     * confirms, 1 and 2 step back and forward, and 3 and 4 move focus between the pool and the
     * stage buttons.
     */
    final void onKeyClicked(int keyAction) {
        System.out.println(" __onKeyClicked-> keyAction= " + keyAction
                + "  mState= " + state);
        if (keyAction == 6 && endMode != MENU_LEADERBOARD) {
            game.showPauseMenu();
            return;
        }
        switch (state) {
            case 1: {
                // After time runs out, confirming goes to state 3, which saves and leaves.
                if (timeUp && keyAction == 5) {
                    setState(3);
                }
                if (runwayNode.hasFlag(SceneNode.FLAG_SELECTABLE)) {
                    // While an item is held, 1 and 2 move it to the previous or next selectable
                    // panel, and other keys do nothing.
                    if (pendingCard != null) {
                        if (keyAction == 1) {
                            dropCard(findNextCard(true, pendingCard), pendingCard, dragNode);
                            return;
                        }
                        if (keyAction == 2) {
                            dropCard(findNextCard(false, pendingCard), pendingCard, dragNode);
                            return;
                        }
                        break;
                    }
                    // Returning focus to the pool with 3 or 4 centres the camera on the runway
                    // again.
                    switch (keyAction) {
                        case 3: {
                            selectionIndex = cycleSelection(stageSlots, 1, selectionIndex, -1);
                            if (selectionIndex == 0) {
                                cameraNode.setPosition(GameApp.centerX,
                                        getRunwayY() + getRunwayHeight() / 2);
                                return;
                            }
                            break;
                        }
                        case 4: {
                            selectionIndex = cycleSelection(stageSlots, 2, selectionIndex, -1);
                            if (selectionIndex == 0) {
                                cameraNode.setPosition(GameApp.centerX,
                                        getRunwayY() + getRunwayHeight() / 2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 2: {
                System.out.println("____________________________________________________ALA MA KOTA");
                if (keyAction == 5) {
                    advanceRunway();
                    return;
                }
                break;
            }
            case 3:
                return;
            case 4: {
                if (keyAction == 5) {
                    nextBonus();
                    return;
                }
                break;
            }
            case 5: {
                if (keyAction == 5) {
                    setState(1);
                }
                break;
            }
            // In the slot pickers, 1 and 2 move the highlight between selectable slots and 5 picks
            // one.
            case 6:
            case 7: {
                if (keyAction == 1) {
                    moveSelection(false);
                    highlightIndex(currentStage);
                    return;
                }
                if (keyAction == 2) {
                    moveSelection(true);
                    highlightIndex(currentStage);
                    return;
                }
                if (keyAction == 5) {
                    stageSelected(currentStage);
                    return;
                }
                break;
            }
            case 8:
                return;
            case 9: {
                if (keyAction == 5) {
                    finishOrRetry();
                    return;
                }
                // Leaving the results with a rank of 3 or more skips the intro and then advances
                // as confirm does.
                if (keyAction == 6) {
                    if (rank >= 3) {
                        GameController.skipIntro = true;
                        finishOrRetry();
                        return;
                    }
                    game.showPauseMenu();
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the runway sequence on for one key press. Phase 2 runs phases 2 to 5 at once, and
     * phase 5 itself continues to 8, or to 6 for an unmatched card; phase 8 archives the card, and
     * phase 7 ends the runway and returns to play.
     */
    private void advanceRunway() {
        System.out.println("_________________________________________adavanceRunwayState()");
        switch (runwayPhase) {
            case 2: {
                setRunwayPhase(2);
                setRunwayPhase(3);
                setRunwayPhase(4);
                setRunwayPhase(5);
                return;
            }
            case 7: {
                runwayPhase = 1;
                setState(1);
                break;
            }
            case 8: {
                setRunwayPhase(6);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Steps the results screen from the weakest look to the best look to the leaderboard, then on
     * to state 3.
     */
    private void finishOrRetry() {
        switch (endMode) {
            case MENU_WEAKEST_LOOK: {
                setScoreMode(MENU_BEST_LOOK);
                return;
            }
            case MENU_BEST_LOOK: {
                setScoreMode(MENU_LEADERBOARD);
                return;
            }
            case MENU_LEADERBOARD: {
                setState(3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sorts the result slots by points and builds the results view for the given mode.
     */
    private void setScoreMode(int endMode) {
        this.endMode = endMode;
        new SceneNode();
        for (int setId = 0; setId < scoreModels.length; setId++) {
            System.out.println("____________________przed_____________scoreModelTable[" + setId + "]= " + scoreModels[setId]);
        }
        // Bubble sort of indexes 0 to 14 by ascending points that moves each card node along with
        // its points; no swap happens when the right-hand entry is -1.
        for (int i = 0; i < 14; i++) {
            for (int setId = 0; setId < 13; setId++) {
                if (scoreModels[setId] > scoreModels[setId + 1]
                        && scoreModels[setId + 1] != -1) {
                    int tmp = scoreModels[setId];
                    scoreModels[setId] = scoreModels[setId + 1];
                    scoreModels[setId + 1] = tmp;
                    SceneNode helper = scoreCards[setId];
                    scoreCards[setId] = scoreCards[setId + 1];
                    scoreCards[setId + 1] = helper;
                }
            }
        }
        // All fifteen slots are attached to scoreNode, and visibility decides which of them show.
        for (int ij = 0; ij < 15; ij++) {
            scoreNode.addChild(scoreCards[ij]);
        }
        for (int setId = 0; setId < scoreModels.length; setId++) {
            System.out.println("_______________po__________________scoreModelTable["
                    + setId + "]= " + scoreModels[setId]);
        }
        switch (this.endMode) {
            // Weakest look: a heading, a line picked by Random.nextInt(0, 7) from the strings
            // starting at 61, decoration sprites, and slot 0, which holds the lowest points after
            // the sort.
            case MENU_WEAKEST_LOOK: {
                scoreLabel.clear();
                scoreLabel.addChild(game.buildTextPanel(
                        GameController.getString(59),
                        GameApp.centerX - 2 * GameController.fonts[1].getHeight()));
                int pick = Random.nextInt(0, 7);
                scoreLabel.addChild(game.buildTextPanel(
                        GameController.getString(pick + 61),
                        GameApp.centerX - GameController.fonts[1].getHeight() / 2));
                ImageItem.batchMode = true;
                scoreLabel.addChild(NodeFactory.createSpriteNode((short) 168,
                        GameApp.width, GameApp.height, 40, 0, false));
                scoreLabel.addChild(NodeFactory.createSpriteNode((short) 174,
                        GameApp.width, GameApp.height, 40, 0, false));
                scoreLabel.addChild(NodeFactory.createSpriteNode((short) 156,
                        GameApp.width, GameApp.height, 40, 0, false));
                scoreLabel.addChild(NodeFactory.createSpriteNode((short) 164,
                        GameApp.width, GameApp.height, 40, 0, false));
                ImageItem.batchMode = false;
                scoreCards[0].setVisible(true);
                return;
            }
            case MENU_BEST_LOOK: {
                scoreLabel.clear();
                scoreLabel.addChild(game.buildTextPanel(
                        GameController.getString(60),
                        GameApp.centerX - 2 * GameController.fonts[1].getHeight()));
                int pick = Random.nextInt(0, 7);
                scoreLabel.addChild(game.buildTextPanel(
                        GameController.getString(pick + 68),
                        GameApp.centerX - GameController.fonts[1].getHeight() / 2));
                ImageItem.batchMode = true;
                scoreLabel.addChild(NodeFactory.createSpriteNode((short) 168,
                        GameApp.width, GameApp.height, 40, 0, false));
                scoreLabel.addChild(NodeFactory.createSpriteNode((short) 176,
                        GameApp.width, GameApp.height, 40, 0, false));
                scoreLabel.addChild(NodeFactory.createSpriteNode((short) 154,
                        GameApp.width, GameApp.height, 40, 0, false));
                scoreLabel.addChild(NodeFactory.createSpriteNode((short) 162,
                        GameApp.width, GameApp.height, 40, 0, false));
                ImageItem.batchMode = false;
                scoreCards[0].setVisible(false);
                // Best look: the slot before the first empty slot from index 6 on, or 14 when slot
                // 14 is used; e.g. a first empty slot at 9 gives 8.
                int whichCard = 5;
                for (int i = 6; i < scoreModels.length; i++) {
                    if (scoreModels[i] == -1) {
                        whichCard = i - 1;
                        break;
                    }
                    if (scoreModels[14] != -1) {
                        whichCard = 14;
                        break;
                    }
                }
                scoreCards[whichCard].setActive(true);
                return;
            }
            case MENU_LEADERBOARD: {
                scoreLabel.clear();
                scoreLabel.setVisible(false);
                // Leaderboard: whichCard is the first empty slot from index 6 on, or 15 when slot
                // 14 is used, and the six slots before it are shown; e.g. a first empty slot at 9
                // shows slots 3 to 8.
                int whichCard = 6;
                for (int i = 6; i < scoreModels.length; i++) {
                    if (scoreModels[i] == -1) {
                        whichCard = i;
                        break;
                    }
                    if (scoreModels[14] != -1) {
                        whichCard = 15;
                        break;
                    }
                }
                int difference = whichCard - 6;
                for (int i = 0; i < 6; i++) {
                    scoreCards[i + difference].setVisible(true);
                }
                // the last six models stand in three rows of two
                for (int j = 0; j < 6; j++) {
                    // Places the six in three rows at a fifth, a quarter and a third of the
                    // height; with width 240 the x positions are 140 and 40, then 120 and 0, then
                    // 160 and 80.
                    if (j == 0 || j == 1) {
                        scoreCards[j + difference].setPosition(2 * GameApp.width / 3
                                        - (j + 1) * GameApp.width / 12
                                        - (j << 2) * GameApp.width / 12,
                                GameApp.height / 5);
                        scoreCards[j + difference].setVisible(true);
                    }
                    if (j == 2 || j == 3) {
                        scoreCards[j + difference].setPosition(2 * GameApp.width / 3
                                        - (j - 1) * GameApp.width / 6
                                        - (j - 2 << 2) * GameApp.width / 12,
                                GameApp.height / 4);
                        scoreCards[j + difference].setVisible(true);
                    }
                    if (j == 4 || j == 5) {
                        scoreCards[j + difference].setPosition(2 * GameApp.width / 3
                                        - (j - 4 << 2) * GameApp.width / 12,
                                GameApp.height / 3);
                        scoreCards[j + difference].setVisible(true);
                    }
                }
                // A passing rank changes the button label and adds a closing line chosen from the
                // strings starting at 75.
                if (rank >= 3) {
                    game.setButtonText(21, 24);
                    int pick = Random.nextInt(0, 7);
                    scoreNode.addChild(game.buildTextPanel(GameController.getString(pick + 75),
                            GameApp.centerX - GameController.fonts[1].getHeight() / 2
                                    + GameController.fonts[1].getHeight() / 2));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs one runway phase for the card at selectedIndex: 2 to 4 show the item results, 5 handles
     * unmatched cards and combos, 6 archives the card, 7 pays the pending bonus, and 8 applies
     * double score and the style streak.
     */
    private void setRunwayPhase(int runwayPhase) {
        this.runwayPhase = runwayPhase;
        switch (this.runwayPhase) {
            case 2: {
                showResult(selectedCards[selectedIndex], 1);
                return;
            }
            case 3: {
                showResult(selectedCards[selectedIndex], 2);
                return;
            }
            case 4: {
                showResult(selectedCards[selectedIndex], 3);
                return;
            }
            // An unmatched card breaks the streak and goes straight to archiving.
            case 5: {
                if (hasUnmatched) {
                    resetStreak();
                    setRunwayPhase(6);
                    return;
                }
                // A matching combo shows its tag names in the footer; phase 8 follows either way.
                StringBuffer newWord = new StringBuffer();
                if (scoreCard(selectedCards[selectedIndex], newWord) != 0) {
                    mMenuFooter.clear();
                    GameController.getString(25);
                    showMessage(mMenuFooter, 129, newWord.toString(), 3);
                }
                setRunwayPhase(8);
                return;
            }
            case 6: {
                currentSelection = selectedCards[selectedIndex];
                scoreCards[scoreCount].addChild(currentSelection);
                // The slot gets the total score minus the points already stored in earlier slots,
                // e.g. a score of 350 with earlier slots summing to 200 gives 150.
                int turnSum = 0;
                if (scoreCount - 1 >= 0) {
                    for (int i = 0; i < scoreCount; i++) {
                        turnSum += scoreModels[i];
                    }
                    scoreModels[scoreCount] = score - turnSum;
                } else {
                    scoreModels[scoreCount] = score;
                }
                // The card's items leave with it, so the pool receives new random items of the
                // same types.
                applyStage(selectedCards[selectedIndex], false);
                if (currentSelection != null && wearsDress(currentSelection)) {
                    setMarked(currentSelection, 2, false);
                    setMarked(currentSelection, 1, false);
                }
                // Clearing the entry lets startNextCard move on to the next queued panel.
                selectedCards[selectedIndex] = null;
                startNextCard();
                return;
            }
            // The first call pays the pending bonus and shows its message; the next call, with the
            // bonus back at 0, sets phase 1.
            case 7: {
                if (pendingBonus > 0) {
                    score += pendingBonus;
                    updateBonusTier();
                    mMenuFooter.clear();
                    GameController.getString(25);
                    showMessage(mMenuFooter, 129, GameController.getString(52), 3);
                    pendingBonus = 0;
                    return;
                }
                this.runwayPhase = 1;
                break;
            }
            case 8: {
                // While double-score time remains, the card's points are added once more, so the
                // header shows twice turnPoints.
                int doubleTimeBonus = 0;
                if (doubleScoreMs > 0) {
                    doubleTimeBonus = turnPoints;
                }
                NodeFactory.setText(mMenuHeader.findChild((byte) 5),
                        "" + turnPoints * (doubleScoreMs > 0 ? 2 : 1));
                score += doubleTimeBonus;
                updateBonusTier();
                // Falls back to card index 2 when the attribute is missing.
                int styleIndex = Attributes.getIntAttribute(selectedCards[selectedIndex],
                        "styleId", 2);
                // Consecutive cards with the same card style raise the streak; a new style
                // restarts it at 0 and becomes lastStyleId.
                if (!hasUnmatched) {
                    if (cardIds[styleIndex] == lastStyleId) {
                        ++sameStyleStreak;
                    } else {
                        sameStyleStreak = 0;
                        lastStyleId = cardIds[styleIndex];
                    }
                } else {
                    resetStreak();
                }
                // Streak points come from this table indexed by streak length, with longer streaks
                // capped at the last entry.
                int[] streakBonus = {0, 0, 0, 0, 0, 0};
                int streakPoints;
                if (sameStyleStreak < streakBonus.length) {
                    streakPoints = streakBonus[sameStyleStreak];
                } else {
                    streakPoints = streakBonus[streakBonus.length - 1];
                }
                score += streakPoints;
                updateBonusTier();
                if (streakPoints > 0 || doubleTimeBonus > 0) {
                    mMenuFooter.clear();
                    String msg = null;
                    if (streakPoints > 0) {
                        msg = GameController.getString(53);
                    }
                    if (doubleTimeBonus > 0) {
                        String prefix;
                        if (msg != null) {
                            prefix = msg + "\n";
                        } else {
                            prefix = "";
                        }
                        msg = prefix + GameController.getString(33);
                    }
                    GameController.getString(25);
                    showMessage(mMenuFooter, 129, msg, 3);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Moves focus among regions and enables only the chosen one: step 1 goes forward, 2 back, 3 to
     * index 0 and 4 to index to, while any other step returns from unchanged. Steps 3 and 4 return
     * without checking whether the region is selectable.
     */
    private int cycleSelection(SceneNode[] slots, int deltaStep,
                               int from, int to) {
        while (true) {
            int index = from;
            // The first step clamps at the ends and retries wrap because they pass 999; e.g. with
            // two regions a step forward from 1 stays at 1, and if that region is not selectable
            // the retry wraps to 0.
            if (deltaStep == 1) {
                index++;
                if (index >= slots.length) {
                    if (to == 999) {
                        index = 0;
                    } else {
                        index = slots.length - 1;
                    }
                }
            } else if (deltaStep == 2) {
                if (--index < 0) {
                    if (to == 999) {
                        index = slots.length - 1;
                    } else {
                        index = 0;
                    }
                }
            } else if (deltaStep == 3) {
                index = 0;
            } else {
                if (deltaStep != 4) {
                    return from;
                }
                index = to;
            }
            // Only the chosen region is enabled; with index -1 from step 4, every region is
            // disabled.
            for (int i = 0; i < slots.length; i++) {
                SceneNode slot;
                if ((slot = slots[i]) != null) {
                    if (i == index) {
                        slot.setEnabled(true);
                    } else {
                        slot.setEnabled(false);
                    }
                }
            }
            if (deltaStep != 1 && deltaStep != 2 || slots[index].hasFlag(SceneNode.FLAG_SELECTABLE)) {
                return index;
            }
            // 999 makes the next step wrap around instead of stopping at the edge
            to = 999;
            from = index;
        }
    }

    /**
     * Switches screens: clears the pending command, then runs the exit work of the old state and
     * the entry work of the new one, and does nothing for the current state. Entry work may call
     * setState again, e.g. state 1 going on to 9 when no panel remains.
     */
    private void setState(int state) {
        GameController.getInstance().resetCommand();
        System.out.println("____________________________________________________setStste-> ma zmienic na state= " + state);
        System.out.println("_____________________________________________________setStste-> byl state= " + this.state);
        if (this.state == state) {
            return;
        }
        // Exit work: each state hides or removes what its entry added.
        switch (this.state) {
            case 1: {
                bgNode.setVisible(false);
                break;
            }
            case 2: {
                System.out.println("_____________________________________________________wyszlo z STATE_RUNWAY");
                menuNode.setVisible(false);
                runwayMenu.setVisible(false);
                mMenuHeader.clear();
                runwayPhase = 2;
                break;
            }
            case 4: {
                overlayNode.detach();
                overlayNode = null;
                break;
            }
            case 5: {
                if (overlayNode != null) {
                    overlayNode.detach();
                }
                overlayNode = null;
                break;
            }
            // States 6 and 7 put titleNode back under rootNode before stagesList, since their
            // entry moved it into screenTitle, then share state 8's removal of screenTitle.
            case 6:
            case 7: {
                currentStage = savedStage;
                rootNode.attach(titleNode, false, stagesList);
            }
            // falls through
            case 8: {
                screenTitle.detach();
                screenTitle = null;
                break;
            }
            // Leaving the results hides them, resets the mode and empties every points slot.
            case 9: {
                scoreNode.setVisible(false);
                endMode = MENU_WEAKEST_LOOK;
                if (currentSelection != null) {
                    currentSelection.detach();
                }
                for (int i = 0; i < scoreModels.length; i++) {
                    scoreModels[i] = -1;
                }
                break;
            }
            default:
                break;
        }
        this.state = state;
        // Entry work for the new state.
        switch (state) {
            case 1: {
                if (!timeUp) {
                    bgNode.setVisible(true);
                    // With time used up, play resumes on the first filled slot, or the results
                    // follow when none is left; otherwise new cards are dealt and the results
                    // follow when no panel remains.
                    if (timeLeft <= 0) {
                        currentStage = findFilledStageSlot();
                        if (currentStage < 0) {
                            setState(9);
                            return;
                        }
                    } else if (fillStageSlots(true)) {
                        setState(9);
                        return;
                    }
                    // Focus goes to the pool, and roundStartScore marks where paint starts
                    // counting the next round's points.
                    selectionIndex = cycleSelection(stageSlots, 3, selectionIndex, -1);
                    shownScore = score;
                    roundStartScore = score;
                    game.setButtonText(1, 10);
                    return;
                }
                break;
            }
            case 2: {
                System.out.println("________________________________________________________setState-> STATE_RUNWAY");
                bgNode.setHighlighted(false);
                menuNode.setVisible(true);
                runwayMenu.setVisible(true);
                bgNode.setActive(true);
                // When time is up the runway only shows the message and falls back to state 1,
                // where the timeUp flag keeps the timers stopped until a confirm leads to state 3.
                if (timeUp) {
                    String msg = GameController.getString(82);
                    int width = GameApp.width - GameApp.width / 6;
                    bgNode.addChild(NodeFactory.createTextNode(msg, 45, -1, (byte) 5, this,
                            (byte) 1, 64, width,
                            GameController.fonts[1].getWrappedHeight(msg, width)
                                    + 2 * GameController.fonts[1].getHeight(),
                            16729234, 14737632, 3));
                    setState(1);
                    return;
                }
                // The bonus depends on how many panels are queued: 1 gives 0, 2 give 250 and 3
                // give 500; selectedCards has three entries, so the index stays within the table.
                int i = 0;
                pendingBonus = 0;
                for (int j = 0; j < selectedCards.length; j++) {
                    if (selectedCards[j] != null) {
                        pendingBonus = (new short[]{0, 250, 500})[i++];
                    }
                }
                startNextCard();
                game.setButtonText(21, 10);
                return;
            }
            // Stores score / 10 as the level's stars when it beats the saved value and time did
            // not run out; currentLevel packs the two indexes into its high 16 bits and low 8
            // bits, e.g. 0x00020005 gives [2][5].
            case 3: {
                scoreNode.clear();
                if (game.levelStars[game.currentLevel >> 16][game.currentLevel & 0xFF] < (short) (score / 10)
                        && !timeUp) {
                    game.levelStars[game.currentLevel >> 16][game.currentLevel & 0xFF] =
                            (short) (score / 10);
                    game.levelStatus[game.currentLevel >> 16][game.currentLevel & 0xFF] = rank;
                }
                game.saveProgress();
                // Rank 3 or more without running out of time passes the level.
                if (rank >= 3 && !timeUp) {
                    GameController.getInstance().queueState(GameController.STATE_LEVEL_PASSED);
                    return;
                }
                GameController.getInstance().queueState(GameController.STATE_LEVEL_FAILED);
                return;
            }
            // Bonus showcase: creates the overlay once and shows the first bonus style.
            case 4: {
                if (overlayNode == null) {
                    overlayNode = new SceneNode();
                    game.getRootScreen().addChild(overlayNode);
                }
                nextBonus();
                game.setButtonText(21, 10);
                return;
            }
            // Controls help: a full-screen overlay with the controls text, and key 5 in this state
            // returns to play.
            case 5: {
                bgNode.setVisible(true);
                bgNode.setListener(game);
                bgNode.setHighlighted(false);
                overlayNode = new SceneNode();
                overlayNode.setEnabled(true);
                overlayNode.addChild(NodeFactory.createTextNode(game.buildControlsHelp(), 21, 10,
                        (byte) 37, this, (byte) 1, 3, 16729234, 14737632, 3)
                        .setEnabled(true));
                bgNode.setActive(false);
                overlayNode.addComponent(new Button(0, 20)
                        .configure(GameApp.width, GameApp.height, 0, true));
                game.getRootScreen().addChild(overlayNode);
                return;
            }
            // Slot pickers: return any held item, remember currentStage, select the first
            // selectable slot and move titleNode under a new screen with its own bars and a
            // heading, string 35 for state 6 and 34 for state 7.
            case 6:
            case 7: {
                commitDragged();
                savedStage = currentStage;
                SceneNode[] stages = titleNode.getChildren();
                for (int i = 0; i < stages.length; i++) {
                    if (stages[i].hasFlag(SceneNode.FLAG_SELECTABLE)) {
                        currentStage = i;
                        break;
                    }
                }
                highlightIndex(currentStage);
                screenTitle = new SceneNode();
                addTopBars(screenTitle);
                screenTitle.addChild(NodeFactory.createTextNode(
                        state == 6 ? GameController.getString(35) : GameController.getString(34),
                        (byte) 0, GameApp.centerX, topY / 2, 3, (byte) 1,
                        GameApp.width, -1, false));
                screenTitle.addChild(titleNode);
                game.getRootScreen().addChild(screenTitle);
                return;
            }
            // Style menu: one entry per unique style, each with its array index as id, so
            // onCommand can map the clicked id back into uniqueStyleIds.
            case 8: {
                String[] labels = new String[uniqueStyleIds.length];
                byte[] ids = new byte[uniqueStyleIds.length];
                for (int i = 0; i < ids.length; i++) {
                    labels[i] = GameController.getString(uniqueStyleIds[i] + 84);
                    ids[i] = (byte) i;
                }
                screenTitle = new SceneNode();
                screenTitle.setEnabled(true);
                screenTitle.addChild(NodeFactory.createTextNode(
                        GameController.getString(34),
                        (byte) 0, GameApp.centerX, topY / 2, 3, (byte) 1,
                        GameApp.width, -1, false));
                screenTitle.addChild(GameController.buildMenu(labels, ids, 17, true, this));
                game.getRootScreen().addChild(screenTitle);
                break;
            }
            // Results: clears the play background and opens the weakest-look mode.
            case 9: {
                bgNode.clear();
                scoreNode.setVisible(true);
                GameController.skipIntro = false;
                setScoreMode(MENU_WEAKEST_LOOK);
                game.setButtonText(21, 10);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Sets rank to one more than the highest threshold index whose value times 10 the score
     * reaches; e.g. thresholds [10, 25, 40] and score 300 give rank 2. A score below every
     * threshold leaves rank as it was.
     */
    private void updateBonusTier() {
        for (int i = thresholds.length - 1; i >= 0; i--) {
            if (score >= thresholds[i] * 10) {
                rank = (byte) (i + 1);
                return;
            }
        }
    }

    /**
     * Puts the first queued panel into the header, scores its items for the card's style and,
     * while runwayPhase is 2, runs the first runway phases. Returns false when a card was started
     * and true when the queue is empty, in which case the pending bonus phase or play follows.
     */
    private boolean startNextCard() {
        if (mMenuHeader != null) {
            mMenuHeader.clear();
        }
        if (mMenuFooter != null) {
            mMenuFooter.clear();
        }
        for (int i = 0; i < selectedCards.length; i++) {
            if (selectedCards[i] != null) {
                mMenuHeader.attach(selectedCards[i], false, null);
                int top = 15;
                // Keeps the panel on screen: with maxHeight 160 and a panel width of 150, top
                // becomes 160 - 150 = 10.
                if (15 + Assets.getWidth((short) 40) > GameApp.maxHeight) {
                    top = GameApp.maxHeight - Assets.getWidth((short) 40);
                }
                selectedCards[i].setPosition(0, top);
                selectedIndex = i;
                ++scoreCount;
                SceneNode selectedCard = selectedCards[i];
                for (int j = 0; j < cardScores.length; j++) {
                    cardScores[j] = -10;
                    cardDescriptions[j] = new StringBuffer();
                }
                short styleId = cardIds[
                        Attributes.getIntAttribute(selectedCard, "styleId", 2)];
                String cardDesc = GameController.getString(styleId + 84);
                cardScores[1] = scoreStyle(selectedCard.findChild((byte) 18),
                        styleId, cardDescriptions[1]);
                // A dress covers shirt and pants, so the pants role reuses the shirt score instead
                // of scoring an empty area as -1.
                if (wearsDress(selectedCard)) {
                    cardScores[2] = cardScores[1];
                } else {
                    cardScores[2] = scoreStyle(selectedCard.findChild((byte) 19),
                            styleId, cardDescriptions[2]);
                }
                cardScores[3] = scoreStyle(selectedCard.findChild((byte) 20),
                        styleId, cardDescriptions[3]);
                // Any type without an item (-1) makes the card unmatched.
                hasUnmatched = false;
                for (int j = 0; j < cardScores.length; j++) {
                    if (cardScores[j] == -1) {
                        hasUnmatched = true;
                    }
                }
                mMenuFooter.clear();
                turnPoints = 0;
                mMenuHeader.addChild(NodeFactory.createTextNode(cardDesc,
                        (byte) 0, GameApp.centerX, 61, 3, (byte) 1));
                mMenuHeader.addChild(NodeFactory.createImageNode((short) 269,
                        GameApp.centerX, 34, 3, 0));
                if (runwayPhase == 2) {
                    advanceRunway();
                }
                return false;
            }
        }
        // With no card left, cardOrder is rebuilt from the slots before the runway ends.
        refreshSlots();
        if (pendingBonus > 0) {
            setRunwayPhase(7);
            return true;
        }
        setState(1);
        return true;
    }

    /**
     * Accepts an area holding a clothing node or the clothing node itself and returns its
     * NodeData, or null.
     */
    private static NodeData getStyleData(SceneNode pair) {
        if (pair != null) {
            SceneNode itemNode;
            if ((itemNode = pair.findChild(IDS_CLOTHING_NODE)) == null) {
                itemNode = pair;
            }
            if (itemNode != null) {
                return (NodeData) itemNode.getComponent(IDS_CLOTHING_NODE);
            }
        }
        return null;
    }

    private ClothingItem getClothingItem(SceneNode pair) {
        NodeData clothingItem;
        if ((clothingItem = getStyleData(pair)) != null) {
            return ClothingItem.byId(clothingItem.itemId);
        }
        return null;
    }

    /**
     * Scores an item for a style: -1 without an item, -2 if the item excludes the style, otherwise
     * 50 times the weight of each style feature the item carries, e.g. features [7, 9] with
     * weights [2, 1] and an item tagged 9 give 50. Matched feature names, from the strings
     * starting at 108, are added to cardDesc one per line.
     */
    private int scoreStyle(SceneNode pair, int styleId, StringBuffer cardDesc) {
        ClothingItem ci = getClothingItem(pair);
        if (ci == null) {
            return -1;
        }
        boolean excluded = false;
        if (ci.excludeIds != null) {
            for (int i = 0; i < ci.excludeIds.length; i++) {
                if (ci.excludeIds[i] == styleId) {
                    excluded = true;
                    break;
                }
            }
        }
        if (excluded) {
            System.out.println("no matches! -> styleId= " + styleId);
            return -2;
        }
        int score = 0;
        for (int i = 0; i < styleFeatures[styleId].length; i++) {
            if (ci.hasTag(styleFeatures[styleId][i])) {
                score += 50 * styleWeights[styleId][i];
                if (cardDesc != null) {
                    if (cardDesc.length() > 0) {
                        cardDesc.append("\n");
                    }
                    cardDesc.append(GameController.getString(styleFeatures[styleId][i] + 108));
                }
            }
        }
        return score;
    }

    /**
     * Panel heights are capped at 170 pixels and at the screen height.
     */
    private static int getMaxPanelHeight() {
        return Math.min(170, GameApp.maxHeight);
    }

    /**
     * Adds a wrapped text panel of width W - 57 placed at x 57 + w / 2 and y 129; null text adds
     * nothing.
     */
    private void showMessage(SceneNode parent, int offsetY, String text, int align) {
        int w = GameApp.width - 57;
        if (text != null) {
            int h;
            // The height starts at the panel cap minus 88; if half of it below y 129 would pass
            // maxHeight it becomes twice the space left, e.g. maxHeight 160 gives 72 first, 36 +
            // 129 > 160, so (160 - 129) << 1 = 62.
            if ((h = getMaxPanelHeight() - 88) / 2 + 129 > GameApp.maxHeight) {
                h = GameApp.maxHeight - 129 << 1;
            }
            SceneNode msg = NodeFactory.createTextNode(text, -1, -1, (byte) 0, null,
                    (byte) 0, 5, w, h, 0xFFFFFF, 0, align)
                    .setPosition(57 + w / 2, 129);
            parent.attach(msg, false, null);
        }
    }

    /**
     * Creates the header points text on first use, shows turnPoints and updates the rank, since
     * callers have just added to score.
     */
    private void refreshCount() {
        SceneNode disp;
        if ((disp = mMenuHeader.findChild((byte) 5)) == null) {
            disp = NodeFactory.createTextNode("", (byte) 5, GameApp.centerX, 40, 3, (byte) 1);
            mMenuHeader.attach(disp, false, null);
        }
        NodeFactory.setText(disp, "" + turnPoints);
        updateBonusTier();
    }

    /**
     * Shows the result of one item role in the footer and adds its points to score and turnPoints:
     * only positive scores count, and none while the card is unmatched. Roles 1 to 3 use
     * increasing y positions, each with its own anchor.
     */
    private void showResult(SceneNode card, int role) {
        mMenuFooter.clear();
        int anchor = 0;
        int extraPoints = cardScores[role] > 0 ? cardScores[role] : 0;
        int y = 0;
        switch (role) {
            case 1:
                y = 88;
                anchor = 17;
                break;
            case 2:
                y = 129;
                anchor = 3;
                break;
            case 3:
                y = getMaxPanelHeight();
                anchor = 33;
                break;
            default:
                break;
        }
        String text;
        // The text is the matched feature list, string 31 for a missing item or string 32 for an
        // item that excludes the style.
        if (cardScores[role] >= 0) {
            text = cardDescriptions[role].toString();
        } else if (cardScores[role] == -1) {
            text = GameController.getString(31);
        } else {
            text = GameController.getString(32);
        }
        if (hasUnmatched) {
            extraPoints = 0;
        }
        showMessage(mMenuFooter, y, text, anchor);
        score += extraPoints;
        turnPoints += extraPoints;
        refreshCount();
    }

    /**
     * Finds the first combo rule whose every tag appears on at least one of the card's three
     * items; e.g. tags [4, 6] match when the shirt has 4 and the shoes have 6. Its points go to
     * turnPoints and score and its tag names to desc; returns the points, or 0 when no rule
     * matches.
     */
    private int scoreCard(SceneNode card, StringBuffer desc) {
        int ruleIdx = -1;
        for (int i = 0; i < ruleStyles.length; i++) {
            int matched = 0;
            for (int j = 0; j < ruleStyles[i].length; j++) {
                // Each rule tag is counted once, on the first area that carries it.
                for (int s = 1; s < 4; s++) {
                    byte key;
                    ClothingItem ci;
                    if ((key = typeToNodeKey(s)) > 0
                            && (ci = getClothingItem(card.findChild(key))) != null
                            && ci.hasTag(ruleStyles[i][j])) {
                        ++matched;
                        break;
                    }
                }
            }
            if (matched >= ruleStyles[i].length) {
                ruleIdx = i;
                break;
            }
        }
        if (ruleIdx < 0) {
            return 0;
        }
        short value = ruleIds[ruleIdx];
        for (int j = 0; j < ruleStyles[ruleIdx].length; j++) {
            if (j != 0) {
                desc.append("\n");
            }
            desc.append(GameController.getString(ruleStyles[ruleIdx][j] + 108));
        }
        turnPoints += value;
        score += value;
        refreshCount();
        return value;
    }

    private void resetStreak() {
        sameStyleStreak = 0;
        lastStyleId = -1;
    }

    /**
     * Shows or hides the marker image of the area for the given item type; the area must exist,
     * and areas without a marker are left alone.
     */
    private void setMarked(SceneNode result, int kind, boolean state) {
        ImageItem marker;
        if ((marker = (ImageItem) result.findChild(typeToNodeKey(kind))
                .getComponent(ImageItem.TYPE)) != null) {
            marker.setActive(state);
        }
    }

    /**
     * Empties one area of a panel, putting a copy of its item back into the pool and showing the
     * area's marker; a dress panel also gets its shirt and pants markers shown. The pool grid is
     * then laid out again.
     */
    private void applyStyleSlot(SceneNode result, int slot) {
        if (result != null) {
            if (wearsDress(result)) {
                setMarked(result, 1, true);
                setMarked(result, 2, true);
            }
            byte key;
            if ((key = typeToNodeKey(slot)) > 0) {
                SceneNode block;
                NodeData data;
                if ((data = getStyleData(block = result.findChild(key))) != null) {
                    assignClothing(cardRoot, ClothingItem.byId(data.itemId), null);
                }
                ImageItem marker;
                if ((marker = (ImageItem) block.getComponent(ImageItem.TYPE)) != null) {
                    marker.setActive(true);
                }
                block.clear();
            }
            Grid cl;
            if ((cl = Grid.forNode(cardRoot)) != null) {
                cl.layout();
                cl.reflow(cardRoot);
            }
        }
    }

    /**
     * Gives the pool an item for each occupied area of a panel: copies of the same items when
     * restoreSame is true, new random items of the same types otherwise. The panel's areas are not
     * cleared here.
     */
    private void applyStage(SceneNode result, boolean restoreSame) {
        if (result != null) {
            setMarked(result, 1, true);
            setMarked(result, 2, true);
            for (int slot = 1; slot < 4; slot++) {
                byte key;
                if ((key = typeToNodeKey(slot)) > 0) {
                    NodeData data = getStyleData(result.findChild(key));
                    if (restoreSame) {
                        if (data != null) {
                            assignClothing(cardRoot, ClothingItem.byId(data.itemId), null);
                        }
                    } else if (data != null) {
                        addRandomClothing(cardRoot, data.getKind(), null);
                    }
                }
            }
            Grid cl;
            if ((cl = Grid.forNode(cardRoot)) != null) {
                cl.layout();
                cl.reflow(cardRoot);
            }
        }
    }

    /**
     * Position of e in slots, compared by identity, or -1.
     */
    private static int indexOf(SceneNode[] slots, SceneNode e) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == e) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws score overlays: small stars with the counting score during play and on the runway, the
     * round's points above the runway stage, and large stars on the results screen while its label
     * is hidden, which is the leaderboard mode.
     */
    final void paint(Graphics graphics) {
        if (state == 1 || state == 2) {
            GameController.drawSmallStars(graphics, GameApp.centerX, 7, rank, shownScore);
        }
        if (runwayMenu.isVisible()) {
            if (timeUp) {
                try {
                    Thread.sleep(5000L);
                } catch (Exception e) {
                }
            } else {
                // x centres on the third of the screen for whichStage, e.g. stage 2 with width 240
                // gives 160 + 40 = 200.
                GameController.drawScoreText(graphics,
                        whichStage * GameApp.width / 3 + GameApp.width / 6,
                        topY + Assets.getWidth((short) 40) / 2,
                        rank, scoreTarget - roundStartScore);
            }
        }
        if (scoreNode.isVisible() && !scoreLabel.isVisible()) {
            GameController.drawLargeStars(graphics, GameApp.centerX, 15, rank, shownScore);
        }
    }

    /**
     * Builds a panel dressed with the bonus items listed for a style in bonusStages, skipping -1
     * entries and hiding the marker of each filled area, then sorts the areas. Errors are printed
     * and the panel is returned as built so far.
     */
    private SceneNode createStageCards(int stage) {
        SceneNode storage = createPanel((short) 131);
        try {
            for (int cardIndex = 0; cardIndex < bonusStages[stage].length; cardIndex++) {
                if (bonusStages[stage][cardIndex] != -1) {
                    SceneNode card = createClothingNode(
                            ClothingItem.byId(bonusStages[stage][cardIndex]), false);
                    NodeData data = (NodeData) card.getComponent(IDS_CLOTHING_NODE);
                    SceneNode slot;
                    ImageItem marker;
                    if ((marker = (ImageItem) (slot = storage.findChild(typeToNodeKey(data.slot)))
                            .getComponent(ImageItem.TYPE)) != null) {
                        marker.setActive(false);
                    }
                    SceneNode oldParent;
                    if ((oldParent = card.parent) != null) {
                        oldParent.removeChild(card);
                    }
                    SceneNode previous;
                    // An area that already holds an item gives it up for the new one.
                    if ((previous = slot.findChild(IDS_CLOTHING_NODE)) != null) {
                        slot.removeChild(previous);
                        if (oldParent != null) {
                            oldParent.attach(previous, false, null);
                        }
                        ((NodeData) previous.getComponent(IDS_CLOTHING_NODE)).link(card, 1);
                    }
                    slot.attach(card, false, null);
                    data.link(card, 2);
                    card.setPosition(0, 0);
                }
            }
            sortStageTypes(storage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return storage;
    }

    /**
     * Shows the next bonus style or, past the last one, releases bonusStages and moves to the
     * controls help on level 0 or to play otherwise.
     */
    private void nextBonus() {
        if (++bonusIndex >= bonusStyleIds.length) {
            bonusStages = null;
            setState(game.currentLevel == 0 ? 5 : 1);
            return;
        }
        overlayNode.clear();
        overlayNode.setVisible(true);
        int w = GameApp.width - GameApp.width / 8;
        SceneNode bg = new SceneNode();
        bg.addComponent(new ImageItem((short) 17, 0, 20));
        overlayNode.attach(bg, false, null);
        overlayNode.attach(bg, false, null);
        int x = GameApp.centerX - (w >> 1);
        // Layout: y is four font heights; the panel sits at (x, y) and the feature list to its
        // right takes the height left above a 34-pixel bottom margin, e.g. a font height of 14
        // with screen height 320 gives y 56 and h 230.
        int y = GameController.fonts[1].getHeight() << 2;
        SceneNode sn = new SceneNode();
        sn.setPosition(GameApp.centerX, y / 2);
        int w2 = w - GameApp.width / 8;
        sn.addComponent(new ImageItem((short) 36, 0, 3));
        short styleId = bonusStyleIds[bonusIndex];
        TextBlock tb = new TextBlock(GameController.getString(styleId + 84),
                (byte) 1, 0, 3);
        tb.setWidth(w2);
        tb.layout();
        sn.addComponent(tb);
        overlayNode.attach(sn, false, null);
        SceneNode cards = createStageCards(bonusStyleIds[bonusIndex]).setPosition(x, y);
        overlayNode.attach(cards, false, null);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < styleFeatures[bonusStyleIds[bonusIndex]].length; i++) {
            if (i != 0) {
                sb.append("\n");
            }
            sb.append(GameController.getString(styleFeatures[bonusStyleIds[bonusIndex]][i] + 108));
        }
        int h = GameApp.height - 34 - y;
        SceneNode desc = NodeFactory.createTextNode(sb.toString(), -1, -1, (byte) 0,
                null, (byte) 0, 5, w / 2 + 15, h, 0xFFFFFF, 0, 6)
                .setPosition(GameApp.centerX + 30, y + (h >> 1));
        overlayNode.addChild(desc);
    }

    /**
     * Ends loading: shows the bonus styles first when the level has any, and sets scoreCount to -1
     * so the first card's increment makes it 0.
     */
    final void markDone() {
        if (bonusStyleIds != null) {
            setState(4);
        }
        scoreCount = -1;
        finished = true;
    }

    /**
     * Height of the runway band below getRunwayY.
     */
    private int getRunwayHeight() {
        return GameApp.height - getRunwayY();
    }
}
