/*
 * Loads a level's tile map, object list and navigation mesh from resource bytes, keeps a scrolling
 * tile view of the map, and answers collision, line-of-sight and route queries against that data.
 * All state is static and shared, so the calls have to come in order: loadLevel reads the header
 * (and, for type 2 maps, the whole sparse layer), decodeTileLayer is then called for slices 0
 * through 8, and loadCollisionTable, loadPathData and loadObjects must run before any collision or
 * route query. Rendering keeps a 17 by 17 tile ring buffer in viewImage. updateScroll moves the
 * ring and redraws only the newly exposed strips through redrawViewport, and paintLayer copies the
 * ring to the screen in up to four pieces. Route queries run canReach, then findPath, then
 * traceRoute, and isPathBlocked combines the traceLine pixel test with the findNearestEntity box
 * test.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    // ── Static viewport state ─────────────────────────────────────
    public static int prevScrollX  = 0;
    /**
     * prevScrollX and prevScrollY hold targetX and targetY as they were at the end of the last
     * updateScroll, and paintLayer uses them to place the ring image. tileOriginX and tileOriginY
     * are the map tile column and row held at ring slot wrapOffsetX and wrapOffsetY (each 0..16);
     * redrawViewport turns a map tile into a ring slot as (tile - origin + wrap) % 17.
     */
    public static int prevScrollY  = 0;
    public static int tileOriginX  = 0;
    public static int tileOriginY  = 0;
    public static int wrapOffsetX  = 0;
    public static int wrapOffsetY  = 0;
    /**
     * When true, applyClip intersects the requested rectangle with the 128 by 128 screen instead
     * of replacing the clip outright.
     */
    public static boolean clipToViewport = false;

    // ── Level geometry ────────────────────────────────────────────
    public static byte[] tileIndices;
    /**
     * tileIndices holds one byte per map cell, row-major, with rows mapWidthTiles long.
     * decodeTileLayer fills it, leaving cells read as 255 at their previous value. rawTileIndices
     * lives only while loadSparseTiles runs.
     */
    public static byte[] rawTileIndices;
    /**
     * Indexed by tile value, one attribute byte per tile: isBlockedAt treats nonzero low five bits
     * as solid, and extractTileType takes bits 5 to 7 as the tile type.
     */
    public static byte[] tileCollision;
    public static short mapWidthTiles;
    public static short mapHeightTiles;
    /**
     * Set to 2 when the level file carries a sparse layer ahead of the main layer; refresh does
     * nothing when it is 1.
     */
    public static short mapType;
    /**
     * mapTileRows is the number of tile rows the vertical scroll covers: the map height, or four
     * times it in game mode 3, where rows past the map repeat it from the top.
     */
    public static int mapTileRows;
    /**
     * Worked value: in mode 3 with a 40-row map, maxScrollY is 320 - 104 = 216 and cycleLength is
     * 216 * 4 + 104 * 3 = 1176.
     */
    public static int cycleLength;
    public static int prevTargetX;
    public static int prevTargetY;
    /**
     * offsetX and offsetY are the sub-tile scroll amounts; viewTileX and viewTileY are the map
     * tile at the view's top-left. paintLayer uses all four to place the sparse layer tiles.
     */
    public static int offsetX, offsetY, viewTileX, viewTileY;

    /**
     * Slot in Game.images of the tile sheet that decodeTileLayer cuts tiles from: 3, or 29 for
     * levels flagged in mapVariantFlags.
     */
    public int imageIndex = 0;
    public static int tileImageIndex = 0;
    /**
     * tileImageMap maps a sheet tile value to its slot in sparseTileImages; tileImages holds one 8
     * by 8 image per distinct tile of the main layer.
     */
    public static byte[]  tileImageMap  = null;
    public static Image[] tileImages    = null;

    public static Image[] sparseTileImages  = null;
    /**
     * Maps a tile value to its slot in tileImages, with -1 until decodeTileLayer first meets that
     * value. sparseTileImages, just above, holds the sparse layer's own cut tiles.
     */
    public static short[] tileImageLookup   = null;

    /**
     * The sparse layer is kept as a list of its non-empty cells (tileCount entries) with each
     * cell's tile value and pixel position, so paintLayer walks only filled cells.
     */
    public static int     tileCount         = 0;
    public static byte[]  tileTypeList      = null;
    public static short[] tileXPositions    = null;
    public static short[] tileYPositions    = null;
    /**
     * Precomputed col * 8 and row * 8, so paintLayer can turn the view tile into pixels without
     * multiplying.
     */
    public static short[] columnPixelOffsets = null;
    public static short[] rowPixelOffsets   = null;

    /**
     * Next free slot in tileImages. It is never reset inside decodeTileLayer, so it carries over
     * between the nine slices and each tile value is cut only once.
     */
    public short newImageCount = 0;
    public static int mapPixelWidth, mapPixelHeight, targetX, targetY;
    /**
     * The visible play area is 128 by 104 pixels, so these are the map size minus that area (set
     * in loadLevel).
     */
    public static int maxScrollX, maxScrollY;
    /**
     * Cursor into levelData used by this class's readUnsignedByte. It is separate from
     * Game.bufferPos, which the object and path readers use.
     */
    public static int readPosition;

    // ── Object state arrays ───────────────────────────────────────
    public static short[] objectXs, objectYs, objectFlags;
    /**
     * objectXs, objectYs, objectFlags and these arrays run in parallel, one entry per item in the
     * second section of the object file read by loadObjects.
     */
    public static boolean[] objectEnabled, objectVisible;
    public static byte[] objectKind;
    public static long timeStamp;
    public static byte stateFlags;
    public static boolean pathDirty;
    /**
     * Per item, the child units and link points read right after that item's header.
     */
    public static Unit[][]  objectEntities;
    public static short[][] objectLinkX, objectLinkY;

    public static short spareCounter;
    /**
     * Units read from the object file. Game mode 3 allocates 14 spare slots past the file's count
     * and mode 1 allocates 30.
     */
    public static Unit[] entities;
    /**
     * Entity indices of type 2, kind 5 units, at most five.
     */
    public static int[]  markerIndices = new int[5];
    public static int    markerCount   = 0;
    public static Unit[] activeSlots    = new Unit[10];
    public static int    activeSlotCount = 0;
    /**
     * One helper unit per type 7 entity, at most 21; the entity's aimIndex and the helper's
     * targetId link the pair both ways.
     */
    public static Unit[] pathEntities  = new Unit[21];
    public static int    pathEntityCount;

    // ── Navigation mesh ───────────────────────────────────────────
    public static byte pathGridSize = 0;
    /**
     * pathGridSize is the number of regions. pathNext is a pathGridSize-squared table where [from
     * * size + to] gives the next region toward to, read back as -1 when there is none.
     */
    public static byte[] pathNext;
    /**
     * Two bytes per (from, to) region pair: the node in the current region to walk toward, and the
     * node to start from in the next region.
     */
    public static byte[] pathLinks;
    /**
     * Four shorts per region, in the order minX, maxX, minY, maxY, tested inclusively by findPath.
     */
    public static short[] regionBounds;
    /**
     * (region, node) pairs appended by recordVisited: 140 shorts hold 70 pairs, which matches the
     * 70-entry waypoint arrays that buildRouteFor allocates.
     */
    public static short[] routeBuffer = new short[140];
    public static short   routeLength = 0;
    /**
     * (region, node) pairs that findPath has rejected; 30 shorts hold one pair for each of its 15
     * attempts.
     */
    public static short[] searchVisited = new short[30];

    /**
     * Indexed by Game.levelIndex; true picks the alternate tile sheets (29 and 30) and the
     * alternate collision table.
     */
    public static final boolean[] mapVariantFlags =
        { false, false, false, true, false, true, true };

    // ── Special units ────────────────────────────────────────────
    public int    specialCount   = 0;
    /**
     * Entity indices of type 13 units, filled by loadObjects through specialCount.
     */
    public static int[] specialIndices;
    public byte[] levelData      = null;
    /**
     * Largest pixel coordinate inside the map, used by isBlockedAt to clamp its queries.
     */
    public static int maxTileX, maxTileY;

    // ── Viewport (136×136 backing store) ─────────────────────────
    public static boolean viewInitialized = false;
    /**
     * 136 by 136 pixels is 17 tiles of 8, one tile more than the 128-pixel screen, so a column or
     * row that is partly scrolled in is already drawn.
     */
    public static Image    viewImage   = null;
    public static Graphics viewGraphics = null;

    // ── Navigation mesh (continued) ───────────────────────────────
    public static short[][] nodeXs, nodeYs;
    public static byte[][]  nodeAdjacency;
    public static byte[]    regionNodeCounts;

    // ─────────────────────────────────────────────────────────────
    // Construction / teardown
    // ─────────────────────────────────────────────────────────────

    public TileMap() {
        // Resets only the path grid size and the tile arrays; every other static keeps its value
        // from any earlier level.
        pathGridSize = 0;
        tileIndices  = null;
        rawTileIndices = null;
    }

    /**
     * Drops references to all tile, image lookup, navigation and collision data so they can be
     * collected; object data is released separately by releaseObjects.
     */
    public static void releaseData() {
        tileIndices     = null;
        rawTileIndices  = null;
        tileImageMap    = null;
        tileImageLookup = null;
        sparseTileImages = null;
        tileImages      = null;
        releaseMapArrays();
        releaseCollisionTable();
    }

    /**
     * Reads the byte at readPosition and advances the cursor, turning Java's signed byte into
     * 0..255; for example a stored -1 comes back as 255.
     */
    private static short readUnsignedByte(byte[] data) {
        short value = data[readPosition];
        readPosition++;
        if (value < 0) value += 256;
        return value;
    }

    // ─────────────────────────────────────────────────────────────
    // Tile layer decoding, in nine slices
    // ─────────────────────────────────────────────────────────────

    public final void decodeTileLayer(byte[] data, int mode) {
        // Decodes one of nine consecutive slices of the main tile layer; slices 0 and 1 are
        // sixteenths and the rest are eighths. For 1600 cells the ranges are 0-100, 100-200,
        // 200-400, 400-600, 600-800, 800-1000, 1000-1200, 1200-1400 and 1400-1600. Bytes are read
        // in sequence from readPosition, so the slices must be called in order 0 to 8 right after
        // loadLevel. Any other mode leaves both bounds at totalTiles and reads nothing.
        int totalTiles = mapWidthTiles * mapHeightTiles;
        int loopStart  = totalTiles;
        int loopEnd    = totalTiles;

        switch (mode) {
            case 0: loopStart = 0;
                    loopEnd   = totalTiles >> 4; break;
            case 1: loopStart = totalTiles >> 4;
                    loopEnd   = totalTiles >> 3; break;
            case 2: loopStart = totalTiles >> 3;
                    loopEnd   = totalTiles >> 2; break;
            case 3: loopStart = totalTiles >> 2;
                    loopEnd   = totalTiles * 3 >> 3; break;
            case 4: loopStart = totalTiles * 3 >> 3;
                    loopEnd   = totalTiles >> 1; break;
            case 5: loopStart = totalTiles >> 1;
                    loopEnd   = totalTiles * 5 >> 3; break;
            case 6: loopStart = totalTiles * 5 >> 3;
                    loopEnd   = totalTiles * 3 >> 2; break;
            case 7: loopStart = totalTiles * 3 >> 2;
                    loopEnd   = totalTiles * 7 >> 3; break;
            case 8: loopStart = totalTiles * 7 >> 3;
                    loopEnd   = totalTiles;          break;
        }

        int tilesPerRow    = Game.images[imageIndex].getWidth()  / 8;
        byte currentTile   = 0;

        for (int i = loopStart; i < loopEnd; i++) {
            // The byte cast turns a stored 255 into -1, and such cells are skipped, keeping
            // whatever value they already held.
            currentTile = (byte) readUnsignedByte(data);
            if (currentTile == -1) continue;

            tileIndices[i] = currentTile;

            // On the first occurrence of a tile value, the sheet is drawn shifted into a fresh 8
            // by 8 image. With 16 tiles per sheet row, value 37 is column 5, row 2, so the sheet
            // is drawn at (-40, -16).
            if (tileImageLookup[currentTile] == -1) {
                tileImageLookup[currentTile] = newImageCount;
                tileImages[newImageCount] = Image.createImage(8, 8);
                Graphics g = tileImages[newImageCount].getGraphics();
                g.drawImage(
                    Game.images[imageIndex],
                    -(currentTile % tilesPerRow) * 8,
                    -(currentTile / tilesPerRow) * 8,
                    Graphics.TOP | Graphics.LEFT);
                newImageCount++;
            }
        }

        // After the last slice the sheet reference is dropped; the cut 8 by 8 tiles stay in
        // tileImages.
        if (mode == 8) {
            Game.images[imageIndex] = null;
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Sparse tile loading
    // ─────────────────────────────────────────────────────────────

    private static void loadSparseTiles(byte[] data) {
        // Reads the sparse layer (one byte per cell), records every non-empty cell with its pixel
        // position, and cuts one image per distinct tile value. Two passes are needed because the
        // arrays are sized from the count found in the first pass.
        int loadedSingleImages = 0;
        tileImageIndex = 10;
        // The sparse layer takes its tiles from sheet 10, or from sheet 30 on variant levels.
        if (mapVariantFlags[Game.levelIndex])
            tileImageIndex = 30;
        Game.loadImage(tileImageIndex);

        int tilesPerRow    = Game.images[tileImageIndex].getWidth()  / 8;
        int tilesPerColumn = Game.images[tileImageIndex].getHeight() / 8;
        int maxUniqueTiles = tilesPerRow * tilesPerColumn;

        byte[] uniqueTileValues = new byte[maxUniqueTiles];
        tileImageMap = new byte[maxUniqueTiles];
        // -1 marks an unused slot in uniqueTileValues; only slots below loadedSingleImages are
        // ever filled.
        for (int i = 0; i < maxUniqueTiles; i++) {
            uniqueTileValues[i] = -1;
            tileImageMap[i]     = 0;
        }

        for (int i = 0; i < mapWidthTiles * mapHeightTiles; i++) {
            rawTileIndices[i] = (byte) readUnsignedByte(data);
            if (rawTileIndices[i] == -1) continue;

            tileCount++;
            int mismatchCount = 0;
            // mismatchCount counts the slots that differ from the cell's value, so it equals
            // maxUniqueTiles only when the value is not yet listed. Distinct values are therefore
            // stored in order of first appearance, at a cost of one full scan per filled cell.
            for (int j = 0; j < maxUniqueTiles; j++)
                if (uniqueTileValues[j] != rawTileIndices[i]) mismatchCount++;

            if (mismatchCount == maxUniqueTiles)
                uniqueTileValues[loadedSingleImages++] = rawTileIndices[i];
        }

        sparseTileImages = new Image[loadedSingleImages];
        tileTypeList    = new byte[tileCount];
        tileXPositions  = new short[tileCount];
        tileYPositions  = new short[tileCount];

        // Second pass: the running count restarts at zero and doubles as the write index. Cell i
        // sits at column i % width and row i / width; with width 20, cell 47 is at pixel (56, 16).
        tileCount = 0;
        for (int i = 0; i < mapWidthTiles * mapHeightTiles; i++) {
            if (rawTileIndices[i] == -1) continue;
            tileTypeList[tileCount]  = rawTileIndices[i];
            tileXPositions[tileCount] = (short)((i % mapWidthTiles)  * 8);
            tileYPositions[tileCount] = (short)((i / mapWidthTiles) * 8);
            tileCount++;
        }

        columnPixelOffsets = new short[mapWidthTiles];
        rowPixelOffsets    = new short[mapHeightTiles];
        for (short col = 0; col < mapWidthTiles; col++)
            columnPixelOffsets[col] = (short)(col * 8);
        for (short row = 0; row < mapHeightTiles; row++)
            rowPixelOffsets[row] = (short)(row * 8);

        // Uses the sheet value as the key in tileImageMap, so paintLayer can go from a cell's
        // value to its cut image. The sub-image is copied from the sheet with no transform.
        for (int i = 0; i < loadedSingleImages; i++) {
            int tx = (uniqueTileValues[i] % tilesPerRow) * 8;
            int ty = (uniqueTileValues[i] / tilesPerRow) * 8;
            tileImageMap[uniqueTileValues[i]] = (byte) i;
            sparseTileImages[i] = Image.createImage(
                Game.images[tileImageIndex], tx, ty, 8, 8, 0);
        }

        // The sheet and the raw cell bytes are no longer needed once every distinct tile has been
        // cut.
        Game.images[tileImageIndex] = null;
        rawTileIndices = null;
    }

    // ─────────────────────────────────────────────────────────────
    // Object loading
    // ─────────────────────────────────────────────────────────────

    public final void loadObjects() {
        // Reads the object file for the current level and game mode. The first section is a unit
        // count followed by the units; the second is an item count followed by items with their
        // link points and child units. Parsing uses Game.bufferPos, reset to zero below.
        byte[] objectData = null;
        Game.flags[16] = false;

        if (Game.gameMode == 1) {
            objectData = Game.loadResource(
                "/b" + Game.levelIndex + "_objs.bin");
        } else if (Game.gameMode == 3) {
            objectData = Game.loadResource(
                "/j" + Game.levelIndex + "_objs.bin");
        } else if (Game.gameMode == 4) {
            objectData = Game.loadResource(
                "/s" + Game.levelIndex + "_objs.bin");
        } else {
            objectData = Game.loadResource(
                "/l" + Game.levelIndex + "_team_objs.bin");
        }

        Game.bufferPos = 0;
        short objectCount = Game.readUnsignedByte(objectData);
        // In mode 3 the actor count covers 14 slots past the file's units, while mode 1 allocates
        // 30 spare slots that actorCount does not cover.
        Game.actorCount = (Game.gameMode == 3)
            ? objectCount + 14 : objectCount;

        if (Game.gameMode == 3) {
            entities = new Unit[objectCount + 14];
            specialCount    = 0;
            specialIndices  = new int[] { -1, -1, -1 };
        } else if (Game.gameMode == 1) {
            entities = new Unit[objectCount + 30];
        } else {
            entities = new Unit[objectCount];
        }

        Game.unitCount = 0;
        Game.playerSlot = -1;
        pathEntityCount  = 0;
        markerCount      = 0;

        // Each unit gets type-specific setup. Some branches depend on Game.unitCount as counted
        // so far, so the order of units in the file changes the result.
        for (int i = 0; i < objectCount; i++) {
            entities[i] = new Unit(objectData, (short) i);

            // Type 0 units count toward playerIndex and activeSlots, except a kind 3 unit that
            // comes after the first counted one. Health depends on kind: 800 for kind 0, 320 for
            // kind 3, 400 otherwise.
            if (entities[i].type == 0) {
                if (Game.unitCount <= 0
                    || entities[i].kind != 3) {
                    Game.playerSlot++;
                    Game.unitCount++;
                }
                if (entities[i].kind == 0) {
                    entities[i].maxHp = 800;
                    entities[i].hp = 800;
                } else if (entities[i].kind == 3) {
                    entities[i].maxHp = 320;
                    entities[i].hp = 320;
                } else {
                    entities[i].maxHp = 400;
                    entities[i].hp = 400;
                }
            } else if (entities[i].type == 2) {
                // Kind 3 gets 1 hp. Other kinds are activated with 128 hp unless exactly one type
                // 0 unit has been counted before them, in which case they get 32 hp and are not
                // activated.
                if (entities[i].kind == 3) {
                    entities[i].hp = 1;
                } else if (Game.unitCount != 1) {
                    entities[i].activated = true;
                    entities[i].maxHp = 128;
                    entities[i].hp = 128;
                } else {
                    entities[i].maxHp = 32;
                    entities[i].hp = 32;
                }
                if (entities[i].kind == 5) {
                    markerIndices[markerCount++] = i;
                }
            } else if (entities[i].type == 13) {
                // Type 13 units get 64 hp and have their index recorded in specialIndices.
                entities[i].maxHp = 64;
                entities[i].hp = 64;
                specialIndices[specialCount++] = i;
            } else if (entities[i].type == 7) {
                // Type 7 units get a helper unit at their sprite position, stored in pathEntities
                // and cross-linked through aimIndex and targetId.
                pathEntities[pathEntityCount] = new Unit(
                    10, 127, 2, 9, (byte)48,
                    entities[i].sprite.x,
                    entities[i].sprite.y);
                entities[i].aimIndex = pathEntityCount;
                pathEntities[pathEntityCount].targetId = i;
                pathEntityCount++;
            } else if (entities[i].type == 5) {
                // Only kinds 4 and 5 of type 5 get preset health; other kinds keep what the Unit
                // constructor set.
                if (entities[i].kind == 4
                    || entities[i].kind == 5) {
                    entities[i].maxHp = 256;
                    entities[i].hp = 256;
                }
            } else if (entities[i].type == 15) {
                // For type 15 the sprite frame read from the file carries the kind; it is moved
                // into kind, and the sprite restarts at frame 0, shown.
                entities[i].kind = entities[i].sprite.frame;
                entities[i].sprite.frame = 0;
                entities[i].sprite.visible = true;
            }
        }

        // The cursor unit starts at the position of the last player-counted unit, since
        // playerIndex was advanced once per counted type 0 unit.
        if (Game.gameMode == 3) {
            Unit playerRef = entities[Game.playerSlot];
            Game.hero = new Unit(
                12, 0, 19, 1, (byte)47,
                playerRef.sprite.x,
                playerRef.sprite.y);
            Game.hero.sprite.visible = true;
            Game.hero.sprite.loop = false;
        }

        activeSlotCount = 0;
        for (int i = 0; i < activeSlots.length; i++)
            activeSlots[i] = null;

        // Each item is stored as x, y and flags (shorts), an enabled byte (only 1 counts as true),
        // a kind byte, a link count with that many x,y short pairs, then a child count with that
        // many units.
        Game.itemCount      = Game.readUnsignedByte(objectData);
        objectXs            = new short[Game.itemCount];
        objectYs            = new short[Game.itemCount];
        objectFlags         = new short[Game.itemCount];
        objectEnabled       = new boolean[Game.itemCount];
        objectKind          = new byte[Game.itemCount];
        objectVisible       = new boolean[Game.itemCount];
        objectEntities      = new Unit[Game.itemCount][];
        objectLinkX         = new short[Game.itemCount][];
        objectLinkY         = new short[Game.itemCount][];

        for (int i = 0; i < Game.itemCount; i++) {
            objectXs[i]       = Game.readShort(objectData);
            objectYs[i]       = Game.readShort(objectData);
            objectFlags[i]    = Game.readShort(objectData);
            objectEnabled[i]  = Game.readUnsignedByte(objectData) == 1;
            objectKind[i]     = (byte) Game.readUnsignedByte(objectData);

            short linkCount   = Game.readUnsignedByte(objectData);
            objectLinkX[i]    = new short[linkCount];
            objectLinkY[i]    = new short[linkCount];
            for (int j = 0; j < linkCount; j++) {
                objectLinkX[i][j] = Game.readShort(objectData);
                objectLinkY[i][j] = Game.readShort(objectData);
            }

            short childCount  = Game.readUnsignedByte(objectData);
            objectEntities[i] = new Unit[childCount];
            for (int j = 0; j < childCount; j++)
                objectEntities[i][j] = new Unit(objectData);
        }

        // playerIndex goes back to 0 before followActor, whatever count the loop reached.
        Game.playerSlot = 0;
        Game.followActor();
    }

    // ─────────────────────────────────────────────────────────────
    // Release helpers and path data loading
    // ─────────────────────────────────────────────────────────────

    private static void releaseCollisionTable() {
        // Drops the collision table loaded by loadCollisionTable; collision queries cannot run until
        // it is loaded again.
        tileCollision = null;
    }

    /**
     * Drops every navigation mesh array read by loadPathData.
     */
    private static void releaseMapArrays() {
        regionBounds = null;
        pathLinks    = null;
        regionNodeCounts = null;
        pathNext     = null;
        nodeXs       = null;
        nodeYs       = null;
        nodeAdjacency = null;
    }

    /**
     * Reads the navigation mesh. The layout is: the region count, then count-squared pairs of link
     * bytes, count-squared next-region bytes, then for each region its node count, four bound
     * shorts, the node coordinates and a count-squared next-node table. Every byte value goes
     * through a (byte) cast, so a stored 255 is read back as -1, the "no route" mark that canReach
     * and traceRoute test for.
     */
    public static void loadPathData() {
        byte[] data  = null;
        Game.bufferPos = 0;
        data = Game.loadResource(
            "/l" + Game.levelIndex + "path.bin");

        pathGridSize  = (byte) Game.readUnsignedByte(data);
        int gridSize2 = pathGridSize * pathGridSize;

        pathLinks = new byte[gridSize2 << 1];
        for (int i = 0; i < gridSize2; i++) {
            pathLinks[i << 1]       = (byte) Game.readUnsignedByte(data);
            pathLinks[(i << 1) + 1] = (byte) Game.readUnsignedByte(data);
        }

        pathNext = new byte[gridSize2];
        for (int i = 0; i < gridSize2; i++)
            pathNext[i] = (byte) Game.readUnsignedByte(data);

        regionNodeCounts = new byte[pathGridSize];
        regionBounds     = new short[pathGridSize << 2];
        nodeXs           = new short[pathGridSize][];
        nodeYs           = new short[pathGridSize][];
        nodeAdjacency    = new byte[pathGridSize][];

        for (int i = 0; i < pathGridSize; i++) {
            regionNodeCounts[i] = (byte) Game.readUnsignedByte(data);

            for (int j = 0; j < 4; j++)
                regionBounds[(i << 2) + j] = Game.readShort(data);

            nodeXs[i] = new short[regionNodeCounts[i]];
            nodeYs[i] = new short[regionNodeCounts[i]];
            for (int j = 0; j < regionNodeCounts[i]; j++) {
                nodeXs[i][j] = Game.readShort(data);
                nodeYs[i][j] = Game.readShort(data);
            }

            int nodeCount2 = regionNodeCounts[i] * regionNodeCounts[i];
            nodeAdjacency[i] = new byte[nodeCount2];
            for (int j = 0; j < nodeCount2; j++)
                nodeAdjacency[i][j] = (byte) Game.readUnsignedByte(data);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Pathfinding
    // ─────────────────────────────────────────────────────────────

    private static short[] findPath(short srcX, short srcY,
                                     short dstX, short dstY,
                                     short excludeEntity) {
        // Picks the node to enter the mesh through. Among regions whose bounds contain the source,
        // it takes the node with the smallest summed Manhattan distance source-to-node plus
        // node-to-destination, then accepts it only if the straight line from the source to it is
        // clear. A rejected pair is recorded and excluded, for up to 15 attempts, and the result
        // is {region, node} or {-1, -1}.
        short bestRegion = -1;
        short bestNode   = -1;

        for (short attempt = 0; attempt < 15; attempt++) {
            int bestDist = Integer.MAX_VALUE;

            for (short region = 0; region < pathGridSize; region++) {
                if (srcX < regionBounds[(region << 2) + 0]) continue;
                if (srcX > regionBounds[(region << 2) + 1]) continue;
                if (srcY < regionBounds[(region << 2) + 2]) continue;
                if (srcY > regionBounds[(region << 2) + 3]) continue;

                for (short node = 0; node < regionNodeCounts[region]; node++) {
                    int totalDist =
                        nodeDistance(srcX, srcY, region, node)
                      + nodeDistance(dstX, dstY, region, node);

                    // Only a strictly smaller sum replaces the current best, so on a tie the node
                    // found first wins.
                    if (bestDist <= totalDist) continue;

                    boolean alreadyVisited = false;
                    // Only entries written by earlier attempts of this same call are checked,
                    // because v stays below attempt; stale pairs from earlier calls are never
                    // consulted.
                    for (int v = 0; v < attempt; v++) {
                        if (searchVisited[(v << 1)]   == region
                         && searchVisited[(v << 1)+1] == node) {
                            alreadyVisited = true;
                            break;
                        }
                    }
                    if (alreadyVisited) continue;

                    bestRegion = region;
                    bestNode   = node;
                    bestDist   = totalDist;
                }
            }

            // {-1, -1} means no region's bounds contain the source at all.
            if (bestRegion == -1)
                return new short[] { -1, -1 };

            if (!isPathBlocked(srcX, srcY,
                               nodeXs[bestRegion][bestNode],
                               nodeYs[bestRegion][bestNode],
                               excludeEntity)) {
                return new short[] { bestRegion, bestNode };
            }

            // The attempt number indexes the write, so attempt k fills shorts 2k and 2k+1, within
            // the 30-short buffer for k up to 14.
            searchVisited[(attempt << 1)]   = bestRegion;
            searchVisited[(attempt << 1)+1] = bestNode;
        }

        return new short[] { -1, -1 };
    }

    private static int nodeDistance(short ax, short ay,
                                     short region, short nodeIdx) {
        // Manhattan distance in pixels from the point to the node: node (40, 16) and point (10,
        // 30) give 30 + 14 = 44.
        return Math.abs(nodeXs[region][nodeIdx] - ax)
             + Math.abs(nodeYs[region][nodeIdx] - ay);
    }

    private static boolean isPathBlocked(short x1, short y1,
                                          short x2, short y2,
                                          short excludeEntity) {
        // A segment counts as clear only when traceLine reaches the end without meeting a blocked
        // pixel and no entity in filter 1 has a box crossing it; any other result reports blocked.
        int[] intersection = traceLine(x1, y1, x2, y2,
                                       (byte)0, false);
        if (intersection[0] == x2 && intersection[1] == y2
         && findNearestEntity(x1, y1, x2, y2, (byte)1, excludeEntity) == -1) {
            return false;
        }
        return true;
    }

    public static boolean canReach(short srcX, short srcY,
                                    short dstX, short dstY) {
        // The unit standing at the source is excluded from blocking tests, so a mover does not
        // block its own line.
        short excludeEntity = (short) findEntityAt(srcX, srcY, -1, (byte)0);
        routeLength = 0;

        // A clear direct line returns true with routeLength at 0, which buildRouteFor turns into a
        // single waypoint at the destination.
        if (!isPathBlocked(srcX, srcY, dstX, dstY, excludeEntity))
            return true;

        short[] startHit = findPath(srcX, srcY, dstX, dstY, excludeEntity);
        // The exit node comes from a search run backwards from the destination. Both searches
        // share searchVisited, and this one starts its attempt count at zero again.
        short[] endHit   = findPath(dstX, dstY, srcX, srcY, excludeEntity);

        short startRegion = startHit[0];
        short endRegion   = endHit[0];
        if (startRegion == -1 || endRegion == -1) return false;

        short startNode = startHit[1];
        short endNode   = endHit[1];
        short curRegion = startRegion;
        short curNode   = startNode;

        // Walks region to region along pathNext toward the exit region. In each region traceRoute
        // walks nodes toward the link node, and it stops early with true once the destination is
        // visible from some node.
        while (curRegion != endRegion) {
            short nextRegion = pathNext[
                curRegion * pathGridSize + endRegion];
            if (nextRegion == -1) return false;

            // The first link byte is the node in the current region to walk toward; the second is
            // where the walk continues in the next region.
            short connX = pathLinks[
                ((pathGridSize * curRegion + nextRegion) << 1)];
            short connY = pathLinks[
                ((pathGridSize * curRegion + nextRegion) << 1) + 1];

            if (traceRoute(curRegion, curNode, connX,
                           srcX, srcY, dstX, dstY, excludeEntity))
                return true;

            curRegion = nextRegion;
            curNode   = connY;
        }

        // In the final region the walk heads for the exit node. true is returned whatever
        // traceRoute reports, so the route is whatever was recorded.
        traceRoute(curRegion, curNode, endNode,
                   srcX, srcY, dstX, dstY, excludeEntity);
        return true;
    }

    private static boolean traceRoute(short region, short startNode,
                                       short targetNode,
                                       short srcX, short srcY,
                                       short dstX, short dstY,
                                       short excludeEntity) {
        // Walks the region's next-hop table from startNode toward targetNode, recording each node.
        // The walk ends only when the table yields -1 or the destination is in clear view.
        short curNode = startNode;

        while (curNode != -1) {
            boolean visitedLocal = false;

            // If the source is in clear view from this node, every node recorded so far is
            // discarded and the route restarts here, which cuts out detours.
            if (!isPathBlocked(srcX, srcY,
                nodeXs[region][curNode],
                nodeYs[region][curNode], excludeEntity)) {
                routeLength = 0;
                recordVisited(region, curNode);
                visitedLocal = true;
            }

            // Once the destination is in clear view from this node, the route ends here; the node
            // is recorded exactly once, whichever branch records it.
            if (!isPathBlocked(nodeXs[region][curNode],
                               nodeYs[region][curNode],
                               dstX, dstY, excludeEntity)) {
                if (!visitedLocal)
                    recordVisited(region, curNode);
                return true;
            }

            if (!visitedLocal)
                recordVisited(region, curNode);

            curNode = nodeAdjacency[region][
                curNode * regionNodeCounts[region] + targetNode];
        }

        return false;
    }

    private static void recordVisited(short region, short node) {
        // Appends a (region, node) pair at routeLength, using two shorts per entry.
        routeBuffer[(routeLength << 1)]   = region;
        routeBuffer[(routeLength << 1)+1] = node;
        routeLength++;
    }

    public static boolean buildRouteFor(Unit entity,
                                         short srcX, short srcY,
                                         short dstX, short dstY) {
        // Waypoint arrays are replaced when missing or shorter than 70, to match the route
        // buffer's 70-pair capacity.
        if (entity.waypointX == null
         || entity.waypointX.length < 70) {
            entity.waypointX = new short[70];
            entity.waypointY = new short[70];
        }

        if (!canReach(srcX, srcY, dstX, dstY)) return false;

        // The waypoints are the recorded nodes followed by the destination. Two recorded nodes
        // give n0, n1 and the destination, with waypointCount 3; a clear direct line gives count
        // 1.
        entity.waypointCount = (short)(routeLength + 1);
        for (int i = 0; i < routeLength; i++) {
            entity.waypointX[i] = nodeXs[routeBuffer[(i << 1)]]
                                        [routeBuffer[(i << 1)+1]];
            entity.waypointY[i] = nodeYs[routeBuffer[(i << 1)]]
                                        [routeBuffer[(i << 1)+1]];
        }
        entity.waypointX[routeLength] = dstX;
        entity.waypointY[routeLength] = dstY;
        return true;
    }

    // ─────────────────────────────────────────────────────────────
    // Collision table loading
    // ─────────────────────────────────────────────────────────────

    public static void loadCollisionTable() {
        // Variant levels use the second collision table; every other level shares the first.
        if (mapVariantFlags[Game.levelIndex]) {
            tileCollision = Game.loadResource("/l1col.bin");
        } else {
            tileCollision = Game.loadResource("/l0col.bin");
        }
    }

    // ─────────────────────────────────────────────────────────────
    // loadLevel
    // ─────────────────────────────────────────────────────────────

    public final boolean loadLevel() {
        // Picks the level file by game mode and reads its header: map type, width, height and two
        // ignored bytes. Type 2 files carry a complete sparse layer first, followed by the main
        // layer's own header. The main layer's cells are left for decodeTileLayer, which carries
        // on from readPosition.
        readPosition = 0;

        if (Game.gameMode == 0 || Game.gameMode == 3 || Game.gameMode == 4) {
            levelData = Game.loadResource(
                "/l" + Game.levelIndex + ".bin");
        } else if (Game.gameMode == 1) {
            levelData = Game.loadResource(
                "/b" + Game.levelIndex + ".bin");
        } else if (Game.gameMode == 2) {
            levelData = Game.loadResource(
                "/t" + Game.levelIndex + ".bin");
        }

        mapType = readUnsignedByte(levelData);

        // The sparse layer is read in full here. Its width and height are then overwritten by the
        // main layer header that follows.
        if (mapType == 2) {
            // Sparse tile format
            mapWidthTiles   = readUnsignedByte(levelData);
            mapHeightTiles  = readUnsignedByte(levelData);
            readUnsignedByte(levelData);
            readUnsignedByte(levelData);
            rawTileIndices  = new byte[mapWidthTiles * mapHeightTiles];
            loadSparseTiles(levelData);
        }

        mapWidthTiles  = readUnsignedByte(levelData);
        mapHeightTiles = readUnsignedByte(levelData);
        maxTileX = mapWidthTiles  * 8 - 1;
        maxTileY = mapHeightTiles * 8 - 1;

        readUnsignedByte(levelData);
        readUnsignedByte(levelData);

        // Main-layer cells start at zero until decodeTileLayer fills them.
        tileIndices = new byte[mapWidthTiles * mapHeightTiles];
        imageIndex = 3;
        if (mapVariantFlags[Game.levelIndex])
            imageIndex = 29;
        if (Game.images[imageIndex] == null)
            Game.loadImage(imageIndex);

        // The ring image is created once and reused across levels.
        if (viewImage == null) {
            viewImage   = Image.createImage(136, 136);
            viewGraphics = viewImage.getGraphics();
        }

        int tilesPerRow    = Game.images[imageIndex].getWidth()  / 8;
        int tilesPerColumn = Game.images[imageIndex].getHeight() / 8;
        int maxUniqueTiles = tilesPerRow * tilesPerColumn;

        // Entries for every sheet tile start at -1, meaning that tile has not been cut yet;
        // decodeTileLayer relies on this.
        tileImageLookup = new short[maxUniqueTiles];
        for (int i = 0; i < maxUniqueTiles; i++) {
            tileImageLookup[i] = -1;
        }

        tileImages = new Image[maxUniqueTiles];
        mapPixelWidth  = mapWidthTiles  * 8;
        mapPixelHeight = mapHeightTiles * 8;
        // The view shows 128 by 104 pixels, so the scroll limits are the map's pixel size minus
        // those.
        maxScrollX = mapPixelWidth  - 128;
        maxScrollY = mapPixelHeight - 104;

        // Mode 3 stacks four copies of the map vertically. A 30-row map gives mapTileRows 120,
        // maxScrollY 240 - 104 = 136, and cycleLength 136 * 4 + 104 * 3 = 856.
        int bankMultiplier = (Game.gameMode == 3) ? 4 : 1;
        mapTileRows   = mapHeightTiles * bankMultiplier;
        cycleLength   = maxScrollY * bankMultiplier
                      + 104        * (bankMultiplier - 1);

        return true;
    }

    // ─────────────────────────────────────────────────────────────
    // Object release
    // ─────────────────────────────────────────────────────────────

    public static void releaseObjects() {
        // Releases each unit up to Game.actorCount and clears its slot, so actorCount has to still
        // match the entities array when this runs.
        if (entities != null) {
            for (int i = 0; i < Game.actorCount; i++) {
                if (entities[i] != null) {
                    entities[i].release(true);
                    entities[i] = null;
                }
            }
        }
        entities = null;

        for (int i = 0; i < pathEntityCount; i++)
            pathEntities[i] = null;
        pathEntityCount = 0;
    }

    // ─────────────────────────────────────────────────────────────
    // One tile into the back buffer
    // ─────────────────────────────────────────────────────────────

    private static void drawTile(Graphics g, int tileIndex,
                                  int px, int py) {
        // Two lookups: cell value to tileImages slot through tileImageLookup, then that image
        // drawn at the given ring pixel.
        g.drawImage(tileImages[tileImageLookup[tileIndex]],
                    px, py,
                    Graphics.TOP | Graphics.LEFT);
    }

    // ─────────────────────────────────────────────────────────────
    // updateScroll
    // ─────────────────────────────────────────────────────────────

    public static void updateScroll() {
        // Moves the 17 by 17 ring toward targetX and targetY and redraws only the columns and rows
        // that come into view. Horizontal motion is handled before vertical, and a jump of 17
        // tiles or more, or the first call, redraws everything.
        int dx;
        int dy;
        int steps;
        boolean needFullRedraw;

        if (!viewInitialized) {
            offsetX = targetX % 8;
            offsetY = targetY % 8;
        }

        needFullRedraw = !viewInitialized;

        if (!needFullRedraw) {
            // dx is the target's pixel offset from the ring's first column. Values from 0 to 8
            // need no new column, because 17 ring columns give one tile of margin beyond the 16
            // visible.
            dx = targetX - (tileOriginX << 3);
            offsetX -= (prevTargetX - targetX);

            if (dx < 0) {
                // Moving left uses ceiling division: dx = -3 gives 1 step, and dx = -9 gives 2
                // steps.
                steps = (-dx + 7) / 8;

                if (steps >= 17) {
                    needFullRedraw = true;
                } else {
                    // The ring origin and its slot shift together, and the slot wraps back into
                    // 0..16, so the new left columns land in the slots the old right columns used.
                    tileOriginX -= steps;
                    wrapOffsetX -= steps;
                    // viewTileX moves at most one tile per call, whatever the step count, and
                    // offsetX gets 8 back to match.
                    if (viewTileX > 0) {
                        viewTileX--;
                        offsetX += 8;
                    }
                    if (wrapOffsetX < 0) wrapOffsetX += 17;

                    int rows = 17;
                    // When the ring's 17 rows would run past the map bottom, one row fewer is
                    // drawn.
                    if (tileOriginY + 17 > mapHeightTiles) rows--;
                    redrawViewport(tileOriginX, tileOriginY, steps, rows);
                }
            } else if (dx > 8) {
                // Moving right uses (dx - 1) / 8: dx = 9 gives 1 step and dx = 17 gives 2. The
                // exposed columns are the last steps columns of the ring.
                steps = (dx - 1) / 8;

                if (steps >= 17) {
                    needFullRedraw = true;
                } else {
                    tileOriginX += steps;
                    wrapOffsetX += steps;
                    if (viewTileX < mapWidthTiles - 1) {
                        viewTileX++;
                        offsetX -= 8;
                    }
                    if (wrapOffsetX >= 17) wrapOffsetX -= 17;

                    int rows = 17;
                    if (tileOriginY + 17 > mapHeightTiles) rows--;
                    redrawViewport(tileOriginX + 17 - steps,
                                   tileOriginY, steps, rows);
                }
            }
        }

        if (!needFullRedraw) {
            // Vertical motion follows the same rules as horizontal motion, using the origin that
            // may already have moved this call.
            dy = targetY - (tileOriginY << 3);
            offsetY -= (prevTargetY - targetY);

            if (dy < 0) {
                steps = (-dy + 7) / 8;

                if (steps >= 17) {
                    needFullRedraw = true;
                } else {
                    tileOriginY -= steps;
                    wrapOffsetY -= steps;
                    if (viewTileY > 0) {
                        viewTileY--;
                        offsetY += 8;
                    }
                    if (wrapOffsetY < 0) wrapOffsetY += 17;

                    redrawViewport(tileOriginX, tileOriginY, 17, steps);
                }
            } else if (dy > 8) {
                steps = (dy - 1) / 8;

                if (steps >= 17) {
                    needFullRedraw = true;
                } else {
                    tileOriginY += steps;
                    wrapOffsetY += steps;
                    if (viewTileY < mapHeightTiles - 1) {
                        viewTileY++;
                        offsetY -= 8;
                    }
                    if (wrapOffsetY >= 17) wrapOffsetY -= 17;

                    // When the ring reaches past the map bottom, one fewer new row is drawn.
                    int trim = 0;
                    if (tileOriginY + 17 > mapHeightTiles) trim = 1;
                    redrawViewport(tileOriginX,
                                   tileOriginY + 17 - steps,
                                   17, steps - trim);
                }
            }
        }

        // These are saved before a full redraw so the next call measures its movement from this
        // target.
        prevTargetX = targetX;
        prevTargetY = targetY;

        // For a full redraw the origin is the target tile, clamped so 17 columns and rows fit, and
        // the excess goes into the wrap slot. Width 40 and targetX 300 give tile 37, which exceeds
        // 23, so the origin becomes 23 and wrapOffsetX becomes 14.
        if (needFullRedraw) {
            tileOriginX = targetX >> 3;
            tileOriginY = targetY >> 3;
            viewTileX   = tileOriginX;
            viewTileY   = tileOriginY;
            wrapOffsetX = 0;
            wrapOffsetY = 0;

            if (tileOriginX > mapWidthTiles - 17) {
                wrapOffsetX = tileOriginX - (mapWidthTiles - 17);
                tileOriginX = mapWidthTiles - 17;
            }
            // The vertical clamp uses mapTileRows, so in mode 3 the ring can move through all four
            // stacked copies.
            if (tileOriginY > mapTileRows - 17) {
                wrapOffsetY = tileOriginY - (mapTileRows - 17);
                tileOriginY = mapTileRows - 17;
            }

            redrawViewport(tileOriginX, tileOriginY, 17, 17);
        }

        viewInitialized = true;
        // paintLayer positions the ring image from these values.
        prevScrollX = targetX;
        prevScrollY = targetY;
    }

    // ─────────────────────────────────────────────────────────────
    // redrawViewport
    // ─────────────────────────────────────────────────────────────

    private static void redrawViewport(int startTileX, int startTileY,
                                        int widthTiles, int heightTiles) {
        // Draws a block of map tiles into their ring slots, after clamping the block to the 17 by
        // 17 window that starts at tileOriginX and tileOriginY. An empty block after clamping
        // draws nothing.
        int endTileX = startTileX + widthTiles;
        int endTileY = startTileY + heightTiles;

        if (startTileX < tileOriginX)         startTileX = tileOriginX;
        if (endTileX   > tileOriginX + 17)    endTileX   = tileOriginX + 17;
        if (startTileY < tileOriginY)         startTileY = tileOriginY;
        if (endTileY   > tileOriginY + 17)    endTileY   = tileOriginY + 17;

        if (startTileX >= endTileX || startTileY >= endTileY) return;

        setClipArea(0, 0, 136, 136);

        // The map row is taken modulo the map height, so in mode 3 rows past the map bottom repeat
        // from the top.
        int cycleStart = startTileY % mapHeightTiles;
        int tileIndex  = cycleStart * mapWidthTiles;

        // A ring slot is (tile - origin + wrap) % 17 times 8 pixels. With origin 10 and wrap 5,
        // tile 14 goes to slot 9 (x = 72) and tile 22 goes to slot 0.
        int screenOriginX =
            ((startTileX + (wrapOffsetX - tileOriginX)) % 17) * 8;
        int screenOriginY =
            ((startTileY + (wrapOffsetY - tileOriginY)) % 17) * 8;

        // The single-column, single-row and block cases have separate loops. In all of them the
        // ring pixel wraps at 136, so a strip crossing the seam continues from the ring's other
        // edge.
        if (widthTiles == 1) {
            int screenY = screenOriginY;
            for (int ty = startTileY; ty < endTileY; ty++) {
                if (screenY >= 136) screenY -= 136;
                int mapIdx = startTileX + tileIndex;
                // A cell index outside the map is pulled back in: a negative index becomes 0, and
                // an index past the end wraps modulo the map size.
                if (mapIdx < 0 || mapIdx >= tileIndices.length) {
                    if (mapIdx < 0) mapIdx = 0;
                    else            mapIdx %= tileIndices.length;
                }
                drawTile(viewGraphics, tileIndices[mapIdx],
                         screenOriginX, screenY);
                tileIndex += mapWidthTiles;
                screenY   += 8;
            }
        } else if (heightTiles == 1) {
            int screenX = screenOriginX;
            for (int tx = startTileX; tx < endTileX; tx++) {
                if (screenX >= 136) screenX -= 136;
                int mapIdx = tx + tileIndex;
                if (mapIdx < 0 || mapIdx >= tileIndices.length) {
                    if (mapIdx < 0) mapIdx = 0;
                    else            mapIdx %= tileIndices.length;
                }
                drawTile(viewGraphics, tileIndices[mapIdx],
                         screenX, screenOriginY);
                screenX += 8;
            }
        } else {
            // Block case: for each column, the row walk restarts from the block's top map row and
            // top ring pixel.
            int screenX = screenOriginX;
            for (int tx = startTileX; tx < endTileX; tx++) {
                if (screenX >= 136) screenX -= 136;
                int colIdx = tileIndex;
                int screenY = screenOriginY;
                for (int ty = startTileY; ty < endTileY; ty++) {
                    if (screenY >= 136) screenY -= 136;
                    int mapIdx = tx + colIdx;
                    if (mapIdx < 0 || mapIdx >= tileIndices.length) {
                        if (mapIdx < 0) mapIdx = 0;
                        else            mapIdx %= tileIndices.length;
                    }
                    drawTile(viewGraphics, tileIndices[mapIdx],
                             screenX, screenY);
                    colIdx  += mapWidthTiles;
                    screenY += 8;
                }
                screenX += 8;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // setClipArea
    // ─────────────────────────────────────────────────────────────

    private static void setClipArea(int x, int y, int w, int h) {
        viewGraphics.setClip(x, y, w, h);
    }

    // ─────────────────────────────────────────────────────────────
    // applyClip (screen-state-aware clipping)
    // ─────────────────────────────────────────────────────────────

    private static void applyClip(int x, int y, int w, int h, Graphics g) {
        // The usable height shrinks by a border that depends on Game.screenState: 24 pixels at the
        // bottom in any state except 3, and 30 pixels at both top and bottom in states 5 and 7.
        int bottomBorder = 0;
        int topBorder    = 0;

        if (Game.screenState != 3) {
            bottomBorder = 24;
            topBorder    = 0;
        }
        if (Game.screenState == 5 || Game.screenState == 7) {
            bottomBorder = 30;
            topBorder    = 30;
        }

        // The rectangle is clamped to end above 128 minus the border. With a border of 30 on both
        // sides, (0, 0, 128, 128) becomes (0, 30, 128, 68); with a border of 24, its height
        // becomes 104.
        if (bottomBorder != 0) {
            if (y < topBorder)                y = topBorder;
            if (y >= 128 - bottomBorder)      y = 128 - bottomBorder;
            if (y + h >= 128 - bottomBorder)  h = 128 - bottomBorder - y;
        }

        // With clipToViewport set, the result is intersected with the 128 by 128 screen, not used
        // as the clip on its own.
        if (clipToViewport) {
            g.setClip(0, 0, 128, 128);
            g.clipRect(x, y, w, h);
        } else {
            g.setClip(x, y, w, h);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // paintLayer
    // ─────────────────────────────────────────────────────────────

    public static void paintLayer(Graphics g, boolean scrolled) {
        // Scrolled layer: draw viewImage with offset
        if (scrolled) {
            // Scrolled layer: sx and sy give the ring pixel that belongs at the screen's top-left,
            // which is the scroll position shifted by the ring's wrap. Because the ring wraps, the
            // screen is copied in one, two or four clipped pieces split where the ring's edge
            // falls.
            int baseX  = wrapOffsetX << 3;
            int baseY  = wrapOffsetY << 3;
            int sx = ((wrapOffsetX - tileOriginX) << 3) + prevScrollX;
            int sy = ((wrapOffsetY - tileOriginY) << 3) + prevScrollY;

            // After this wrap, sx and sy lie within one ring width.
            if (sx > 136) sx -= 136;
            if (sy > 136) sy -= 136;

            // Where the code finds no ring seam on an axis, that axis is copied in a single piece.
            boolean alignedX = (sx < baseX || sx <= 8);
            boolean alignedY = (sy < baseY || sy <= 8);

            if (alignedX && !alignedY) {
                int splitY = 136 - sy;
                drawRingPiece(0, 0,      128, splitY,       -sx, -sy,    g);
                drawRingPiece(0, splitY, 128, 128 - splitY, -sx, splitY, g);
            } else if (!alignedX && alignedY) {
                // Example: sx = 40 gives splitX = 96. Screen columns 0 to 95 show ring pixels 40
                // to 135, and columns 96 to 127 show ring pixels 0 to 31, because the ring is
                // drawn again at x = 96.
                int splitX = 136 - sx;
                drawRingPiece(0,      0, splitX,       128, -sx,    -sy, g);
                drawRingPiece(splitX, 0, 128 - splitX, 128, splitX, -sy, g);
            } else if (!alignedX && !alignedY) {
                int splitX = 136 - sx;
                int splitY = 136 - sy;
                drawRingPiece(0,      0,      splitX,       splitY,       -sx,    -sy,    g);
                drawRingPiece(splitX, 0,      128 - splitX, splitY,       splitX, -sy,    g);
                drawRingPiece(0,      splitY, splitX,       128 - splitY, -sx,    splitY, g);
                drawRingPiece(splitX, splitY, 128 - splitX, 128 - splitY, splitX, splitY, g);
            } else {
                drawRingPiece(0, 0, 128, 128, -sx, -sy, g);
            }

            // Once the pieces are drawn, the clip goes back to the full screen, trimmed by
            // applyClip's border rules.
            applyClip(0, 0, 128, 128, g);
            return;
        }

        // Background layer: draw each filled tile individually
        if (mapType == 2) {
            // Sparse layer: the bottom 24 pixels are excluded unless the screen is in state 3 with
            // Game.flags[1] off.
            int clipH = 128;
            if (Game.screenState != 3 || Game.flags[1])
                clipH -= 24;
            g.setClip(0, 0, 128, clipH);

            for (int i = 0; i < tileCount; i++) {
                // Each listed cell is placed relative to the view's top-left tile and then shifted
                // by the sub-tile offset.
                int dx = (tileXPositions[i]
                    - columnPixelOffsets[viewTileX]) - offsetX;
                int dy = (tileYPositions[i]
                    - rowPixelOffsets[viewTileY % mapHeightTiles])
                    - offsetY;

                // In mode 3 the map repeats vertically, so cells above the current view row are
                // drawn one map height lower, as the next copy.
                if (Game.gameMode == 3) {
                    int cycleRow = (viewTileY % mapHeightTiles - 1) * 8;
                    if (tileYPositions[i] < cycleRow) {
                        dy += mapHeightTiles * 8;
                    }
                }

                // Only cells that overlap the visible area are drawn, with an 8-pixel margin on
                // the left and top for tiles that are partly in view.
                if (dx > -8 && dy > -8 && dx < 128 && dy < clipH) {
                    g.drawImage(
                        sparseTileImages[tileImageMap[tileTypeList[i]]],
                        dx, dy,
                        Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static void drawRingPiece(int clipX, int clipY, int clipW, int clipH,
                                         int tx, int ty, Graphics g) {
        // Sets the clip for one piece, then draws the whole ring at the offset that brings the
        // wanted ring pixels under that clip.
        applyClip(clipX, clipY, clipW, clipH, g);
        g.drawImage(viewImage, tx, ty,
                    Graphics.TOP | Graphics.LEFT);
    }

    // ─────────────────────────────────────────────────────────────
    // refresh
    // ─────────────────────────────────────────────────────────────

    public static void refresh() {
        // Forces a full ring rebuild at the current target, paints both layers onto viewGraphics
        // and sets Game.flags[24].
        if (mapType == 1) return;

        viewInitialized = false;
        updateScroll();
        paintLayer(viewGraphics, true);
        paintLayer(viewGraphics, false);
        Game.flags[24] = true;
    }

    // ─────────────────────────────────────────────────────────────
    // Collision queries
    // ─────────────────────────────────────────────────────────────

    private static byte getTileAt(int x, int y) {
        // Turns a pixel into a cell (in mode 3 rows wrap into the single stored map) and returns
        // the cell's collision-table byte, or 0 for a cell holding -1.
        int tileX = x / 8;
        int tileY = y / 8;
        if (Game.gameMode == 3) tileY %= mapHeightTiles;
        int index = mapWidthTiles * tileY + tileX;
        byte tileIdx = tileIndices[index];
        if (tileIdx == -1) return 0;
        return tileCollision[tileIdx];
    }

    private static byte extractTileType(byte collision) {
        // Takes the top three bits as the tile type: 0xC5 (-59 as a byte) shifted right by 5 gives
        // -2, and -2 & 7 gives 6, the same as bits 110.
        return (byte)((collision >> 5) & 7);
    }

    public static int isBlockedAt(int x, int y) {
        // Coordinates are clamped into the map first, so points outside it read the nearest edge
        // cell.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x > maxTileX) x = maxTileX;
        if (y > maxTileY) y = maxTileY;

        byte collision = getTileAt(x, y);
        // Solid means any of the low five bits is set: 0x40 reads as open and 0x41 as blocked.
        return ((collision & 31) != 0) ? 1 : 0;
    }

    /**
     * Returns the first entity, other than excludeIdx, whose current sprite cell box contains the
     * point, or -1. Filter 0 takes every entity; filter 1 skips types 0, 2, 14 and 16, type 5 kind
     * 2, and entities out of view; filter 2 takes only type 3. The box edges are inclusive, so a
     * width of 10 covers 11 pixels.
     */
    private static int findEntityAt(int x, int y, int excludeIdx, byte filterMode) {
        for (int i = 0; i < Game.actorCount; i++) {
            if (i == excludeIdx) continue;
            if (entities[i] == null) continue;

            boolean include = false;

            if (filterMode == 0) {
                include = true;
            } else if (filterMode == 1 && entities[i].type != 2
                    && entities[i].type != 0
                    && entities[i].type != 14
                    && entities[i].type != 16
                    && (entities[i].type != 5 || entities[i].kind != 2)) {
                include = true;
            } else if (filterMode == 2 && entities[i].type == 3) {
                include = true;
            }

            if (filterMode == 1 && !entities[i].inView) include = false;

            if (!include) continue;

            Sprite spr   = entities[i].sprite;
            short frameIdx = Sprite.frameLookup[spr.group][spr.frame][spr.anim];
            int bx = spr.x - (Sprite.originX[spr.group][frameIdx] & 0xFF);
            int by = spr.y - (Sprite.originY[spr.group][frameIdx] & 0xFF);

            if (x >= bx && x <= bx + Sprite.frameWidth[spr.group][frameIdx]
             && y >= by && y <= by + Sprite.frameHeight[spr.group][frameIdx]) {
                return i;
            }
        }
        return -1;
    }

    // ─────────────────────────────────────────────────────────────
    // Geometry helpers
    // ─────────────────────────────────────────────────────────────

    private static int orientation(int ax, int ay, int bx, int by,
                                    int cx, int cy) {
        // Returns the sign of the cross product of AB and AC, giving 1 or -1 for the two sides.
        // For collinear points: with A(0,0) and B(4,0), C(2,0) gives 0 (on the segment), C(6,0)
        // gives 1 (past B), and C(-2,0) gives -1 (behind A).
        int dx1 = bx - ax, dy1 = by - ay;
        int dx2 = cx - ax, dy2 = cy - ay;

        if (dx1 * dy2 > dy1 * dx2) return  1;
        if (dx1 * dy2 < dy1 * dx2) return -1;

        if (dx1 * dx2 >= 0 && dy1 * dy2 >= 0) {
            if ((dx1 * dx1 + dy1 * dy1) <
                (dx2 * dx2 + dy2 * dy2))
                return 1;
            return 0;
        }
        return -1;
    }

    /**
     * Intersects the segment from source to destination with a horizontal edge. Each straddle test
     * rejects the pair when both points lie strictly on one side; the x of the crossing is then
     * solved from the two line equations.
     */
    private static int[] intersectHorizontal(int axisMinX, int axisMaxX, int axisY,
                                              int srcX, int srcY, int dstX, int dstY) {
        if (orientation(axisMinX, axisY, axisMaxX, axisY, srcX, srcY)
          * orientation(axisMinX, axisY, axisMaxX, axisY, dstX, dstY) > 0)
            return new int[] { -1, -1 };

        if (orientation(srcX, srcY, dstX, dstY, axisMinX, axisY)
          * orientation(srcX, srcY, dstX, dstY, axisMaxX, axisY) > 0)
            return new int[] { -1, -1 };

        // Worked case: source (0,0), destination (10,10) and edge y = 5 from x 0 to 10 give ax =
        // -10, cy = 50, ay = 10, bx = -10, cx = 0 and denom = 100, so ix = 500 / 100 = 5. Integer
        // division truncates toward zero.
        int ax = axisMinX - axisMaxX;
        int cy = -axisY * ax;
        int ay = dstY - srcY;
        int bx = srcX - dstX;
        int cx = dstX * srcY - srcX * dstY;

        int denom = -ay * ax;
        // A zero denominator means the segment runs parallel to the edge, which is reported as no
        // hit.
        if (denom == 0) return new int[] { -1, -1 };

        int ix = (ax * cx - bx * cy) / denom;
        return new int[] { ix, axisY };
    }

    private static int[] intersectVertical(int axisX, int axisMinY, int axisMaxY,
                                            int srcX, int srcY, int dstX, int dstY) {
        if (orientation(axisX, axisMinY, axisX, axisMaxY, srcX, srcY)
          * orientation(axisX, axisMinY, axisX, axisMaxY, dstX, dstY) > 0)
            return new int[] { -1, -1 };

        if (orientation(srcX, srcY, dstX, dstY, axisX, axisMinY)
          * orientation(srcX, srcY, dstX, dstY, axisX, axisMaxY) > 0)
            return new int[] { -1, -1 };

        // Same solve for a vertical edge: source (0,0), destination (10,10) and x = 5 from y 0 to
        // 10 give ax = 10, cy = -50, denom = -100, so iy = -500 / -100 = 5.
        int ax = axisMaxY - axisMinY;
        int cy = -axisX * ax;
        int ay = dstY - srcY;
        int bx = srcX - dstX;
        int cx = dstX * srcY - srcX * dstY;

        int denom = ax * bx;
        if (denom == 0) return new int[] { -1, -1 };

        int iy = (ay * cy - ax * cx) / denom;
        return new int[] { axisX, iy };
    }

    private static int[] nearestIntersection(int left, int top,
                                              int right, int bottom,
                                              int srcX, int srcY,
                                              int dstX, int dstY) {
        // Tests the top, right, bottom and left edges of the box. A hit is chosen by its
        // horizontal distance srcX - x: the first hit is always taken, and a later one replaces it
        // when that distance compared with best passes the sign-dependent test below. A result of
        // {-1, -1} means the segment crosses no edge.
        int best = 0;
        int[] closestPt = { -1, -1 };

        int[] candidate;

        candidate = intersectHorizontal(left, right, top, srcX, srcY, dstX, dstY);
        if (candidate[0] != -1) {
            closestPt[0] = candidate[0];
            closestPt[1] = candidate[1];
            best = srcX - candidate[0];
        }

        candidate = intersectVertical(right, top, bottom, srcX, srcY, dstX, dstY);
        if (candidate[0] != -1) {
            if ((best < 0 && srcX - candidate[0] > best)
             || (best > 0 && srcX - candidate[0] < best)
             || best == 0) {
                closestPt[0] = candidate[0];
                closestPt[1] = candidate[1];
                best = srcX - candidate[0];
            }
        }

        candidate = intersectHorizontal(right, left, bottom, srcX, srcY, dstX, dstY);
        if (candidate[0] != -1) {
            if ((best < 0 && srcX - candidate[0] > best)
             || (best > 0 && srcX - candidate[0] < best)
             || best == 0) {
                closestPt[0] = candidate[0];
                closestPt[1] = candidate[1];
                best = srcX - candidate[0];
            }
        }

        // The last edge updates only the point; best is not read after this.
        candidate = intersectVertical(left, bottom, top, srcX, srcY, dstX, dstY);
        if (candidate[0] != -1) {
            if ((best < 0 && srcX - candidate[0] > best)
             || (best > 0 && srcX - candidate[0] < best)
             || best == 0) {
                closestPt[0] = candidate[0];
                closestPt[1] = candidate[1];
            }
        }

        return closestPt;
    }

    public static int findNearestEntity(int srcX, int srcY,
                                         int dstX, int dstY,
                                         byte filterMode, short excludeEntity) {
        // Passing -1 makes the unit standing at the source the excluded one.
        if (excludeEntity == -1) {
            excludeEntity = (short) findEntityAt(srcX, srcY, -1, (byte)0);
        }

        int bestDepth = 0;
        int bestIdx   = -1;

        for (int i = 0; i < Game.actorCount; i++) {
            if (i == excludeEntity) continue;
            if (entities[i] == null) continue;

            boolean valid = false;

            // Filter 1 here also skips types 7, 15 and 3, which findEntityAt's filter 1 lets
            // through.
            if (filterMode == 0) {
                valid = true;
            } else if (filterMode == 1
                    && entities[i].type != 2
                    && entities[i].type != 0
                    && entities[i].type != 7
                    && entities[i].type != 14
                    && entities[i].type != 16
                    && entities[i].type != 15
                    && (entities[i].type != 5
                        || entities[i].kind != 2)
                    && entities[i].type != 3) {
                valid = true;
            } else if (filterMode == 2 && entities[i].type == 3) {
                valid = true;
            }

            if (filterMode == 1 && !entities[i].inView) valid = false;
            if (!valid) continue;

            int[] hit = lineHitsEntity(srcX, srcY, dstX, dstY, i);
            if (hit[0] == -1) continue;

            // The best entity is chosen by the same horizontal-distance rule nearestIntersection
            // uses for edges. A bestDepth of 0 lets the next hit replace the current one.
            if ((bestDepth < 0  && srcX - hit[0] > bestDepth)
             || (bestDepth > 0  && srcX - hit[0] < bestDepth)
             || bestDepth == 0) {
                bestIdx   = i;
                bestDepth = srcX - hit[0];
            }
        }

        return bestIdx;
    }

    public static int[] lineHitsEntity(int srcX, int srcY,
                                        int dstX, int dstY, int entityIndex) {
        // The entity's box comes from its sprite's current cell, taken from the frame and part
        // tables, the same way findEntityAt builds it.
        Sprite spr   = entities[entityIndex].sprite;
        short frameIdx = Sprite.frameLookup[spr.group][spr.frame][spr.anim];
        int left   = spr.x - (Sprite.originX[spr.group][frameIdx] & 0xFF);
        int top    = spr.y - (Sprite.originY[spr.group][frameIdx] & 0xFF);
        int right  = left + Sprite.frameWidth[spr.group][frameIdx];
        int bottom = top  + Sprite.frameHeight[spr.group][frameIdx];

        return nearestIntersection(left, top, right, bottom,
                                   srcX, srcY, dstX, dstY);
    }

    public static int[] traceLine(int srcX, int srcY, int dstX, int dstY,
                                   byte collisionType, boolean notifyBlocked) {
        // Walks the segment from source to destination one pixel at a time and returns the first
        // pixel that stops it, or the destination if none does. A collisionType of -1 returns the
        // source at once.
        if (collisionType == -1) {
            return new int[] { srcX, srcY };
        }

        int dx = dstX - srcX;
        int dy = dstY - srcY;
        int stepX = 1;
        int stepY = 1;

        // Steps are taken as unit moves along each axis, with the direction signs kept separately,
        // so the accumulator only deals with magnitudes.
        if (dx < 0) { dx = -dx; stepX = -1; }
        if (dy < 0) { dy = -dy; stepY = -1; }

        int dx2 = dx << 1;
        int dy2 = dy << 1;
        byte collision;
        byte tileType;

        if (dx2 > dy2) {
            // Line stepping along x: from (0,0) to (6,2) the accumulator starts at 4 - 6 = -2, and
            // the pixels tested are (1,0), (2,1), (3,1), (4,1), (5,2), (6,2). The start pixel is
            // never tested.
            int accumulator = dy2 - (dx2 >> 1);
            while (srcX != dstX) {
                if (accumulator >= 0) {
                    srcY += stepY;
                    accumulator -= dx2;
                }
                srcX += stepX;
                accumulator += dy2;

                if (collisionType == -1
                 || isBlockedAt(srcX, srcY) == 0)
                    continue;

                // Type 0 stops at any solid pixel. Type 5 stops only at solid tiles of type 1 or
                // 2, and any other type stops only at solid tiles of that exact type; solid pixels
                // that do not match are walked through.
                if (collisionType == 0) {
                    return new int[] { srcX, srcY };
                }

                collision = getTileAt(srcX, srcY);
                tileType  = extractTileType(collision);

                if (collisionType == 5) {
                    if (tileType == 1 || tileType == 2) {
                        return new int[] { srcX, srcY };
                    }
                } else if (tileType == collisionType) {
                    return new int[] { srcX, srcY };
                }
            }
        } else {
            int accumulator = dx2 - (dy2 >> 1);
            while (srcY != dstY) {
                if (accumulator >= 0) {
                    srcX += stepX;
                    accumulator -= dy2;
                }
                srcY += stepY;
                accumulator += dx2;

                if (collisionType == -1
                 || isBlockedAt(srcX, srcY) == 0)
                    continue;

                if (collisionType == 0) {
                    return new int[] { srcX, srcY };
                }

                collision = getTileAt(srcX, srcY);
                tileType  = extractTileType(collision);

                if (collisionType == 5) {
                    if (tileType == 1 || tileType == 2) {
                        return new int[] { srcX, srcY };
                    }
                } else if (tileType == collisionType) {
                    return new int[] { srcX, srcY };
                }
            }
        }

        // Reaching the end sets Game.flags[13], but only when the caller asks for it and
        // Game.flags[19] is on.
        if (Game.flags[19] && notifyBlocked)
            Game.flags[13] = true;

        return new int[] { dstX, dstY };
    }

}
