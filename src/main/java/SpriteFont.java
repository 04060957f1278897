import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
    private static byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] chunkIhdr = {73, 72, 68, 82};
    private static byte[] chunkPlte = {80, 76, 84, 69};
    private static byte[] chunkTrns = {116, 82, 78, 83};
    private static byte[] chunkIdat = {73, 68, 65, 84};
    private static byte[] ihdrIndexed = new byte[]{8, 3, 0, 0, 0};
    private static byte[] iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private static byte[] zlibHeader = new byte[]{120, -100, 1};
    private static int[] crcTable = new int[256];
    public static boolean pngEnabled = false;
    private static boolean pngInitialized = false;
    private static int pngImageCount = 0;
    private static int pngByteCount = 0;
    private int pendingFrame = -1;
    private int pendingAnim = -1;
    private int pendingPalette = -1;
    private static final boolean DEBUG = false;
    private static int[] sharedBuffer = null;
    private boolean dirty = false;
    private static int savedPalette;
    static int textWidth;
    static int textHeight;
    private int lineHeight;
    private int lineSpacing;
    private int spaceWidth;
    private int baselineOffset;
    private boolean underline = false;
    private boolean bold = false;
    private byte[] rawBytes = null;
    private short[][] kerningTable;
    private short kerningSize;
    private int scale = -1;
    private int[] bounds = new int[4];
    private static short[] lineBuffer;
    private static int rangeStart = -1;
    private static int rangeEnd = -1;
    private static int rangeLimit = -1;
    private static int cursorX = -1;
    private static int cursorY = -1;
    private static int measureMode = 0;
    static int[] intPool;
    private static short[] shortPool;
    private static int[] intPoolAlt;
    private static short[] shortPoolAlt;
    private int moduleCount;
    private short[] moduleX;
    private short[] moduleY;
    private short[] moduleWidth;
    private short[] moduleHeight;
    private short[] primitiveData;
    private short[] primitiveIndex;
    private byte[] frameCellCounts;
    private short[] frameCellStart;
    byte[] frameRects;
    short[] frameRectsWide;
    private byte[] frameExtra;
    private short[] frameExtraWide;
    byte[] collisionRects;
    short[] collisionRectsWide;
    short[] collisionStart;
    private byte[] animExtra;
    private byte[] cellModule;
    private byte[] cellFlags;
    private short[] cellX;
    private short[] cellY;
    private byte[] animLength;
    short[] animStart;
    private byte[] animExtraFlags;
    byte[] animFrameIndex;
    private byte[] animFrameTime;
    short[] animFrameX;
    short[] animFrameY;
    byte[] animFrameFlags;
    private short[][] moduleRemap;
    private int remapIndex;
    private byte[] pixelData;
    private int[] pixelOffsets;
    int flags;
    private short[][] palettes;
    private int[][] argbPalettes;
    private byte[] rawImage;
    private int paletteCount;
    private int colorCount;
    private int currentPalette;
    private boolean hasAlpha;
    private boolean hasTranslucency;
    private int storageFlags;
    private short encoding;
    private int pixelMask;
    private int pixelShift;
    private static DirectGraphics directGraphics = null;
    private short[][][] pixelCache;
    private Image[][] imageCache;
    private Image[] images;
    private int[] scratchX;
    private int[] scratchY;
    private int[] scratchW;
    private int[] scratchH;
    private int[] scratchFlags;
    private static int[] transformToSprite = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] transformToManipulation = new int[]{0, 8192, 16384, 24576, 90, 8282, 16474, 270};
    private static int[] flipXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] rotateTable = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
    private byte[] moduleType;
    private byte[] moduleImage;
    private int[] moduleColor;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int[] tempRect = new int[4];
    private static boolean gcEnabled = true;
    static boolean globalToggle = false;
    static char separatorChar = '|';
    private int lastIndex = -1;

    static {
        byte[] iendType = {73, 69, 78, 68};
        byte[] ihdrTrueColor = {8, 6, 0, 0, 0};
    }

    final void reset() {
        this.moduleY = null;
        this.moduleX = null;
        this.moduleWidth = null;
        this.moduleHeight = null;
        this.cellModule = null;
        this.frameCellCounts = null;
        this.animFrameIndex = null;
        this.animLength = null;
        this.frameCellStart = null;
        this.frameRects = null;
        this.frameRectsWide = null;
        this.frameExtra = null;
        this.frameExtraWide = null;
        this.collisionRects = null;
        this.collisionRectsWide = null;
        this.collisionStart = null;
        this.animExtra = null;
        this.animStart = null;
        this.animExtraFlags = null;
        if (this.moduleRemap != null) {
            for (int i = 0; i < this.moduleRemap.length; i++) {
                this.moduleRemap[i] = null;
            }
            this.moduleRemap = null;
        }
        if (this.palettes != null) {
            for (int i = 0; i < this.palettes.length; i++) {
                this.palettes[i] = null;
            }
            this.palettes = null;
        }
        if ((this.storageFlags & 1) == 0) {
            if (this.imageCache != null) {
                for (int i = 0; i < this.imageCache.length; i++) {
                    this.imageCache[i] = null;
                }
                this.imageCache = null;
            }
        } else if (this.pixelCache != null) {
            for (int i = 0; i < this.pixelCache.length; i++) {
                if (this.pixelCache[i] != null) {
                    for (int j = 0; j < this.pixelCache[i].length; j++) {
                        this.pixelCache[i][j] = null;
                    }
                    this.pixelCache[i] = null;
                }
            }
            this.pixelCache = null;
        }
        this.images = null;
        this.scratchX = null;
        this.scratchY = null;
        this.scratchW = null;
        this.scratchH = null;
        this.scratchFlags = null;
    }

    final void loadFrames(byte[] pFrameData, int pBitDepth) {
        if (pFrameData == null) {
            return;
        }
        try {
            if (gcEnabled) {
                System.gc();
            }
            // skip the two-byte header
            int pos = 2;
            this.flags = (pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8) + ((pFrameData[pos++] & 0xff) << 16)
                    + ((pFrameData[pos++] & 0xff) << 24);
            this.moduleCount = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
            if (this.moduleCount > 0) {
                if ((this.flags & 0x20) != 0) {
                    this.moduleX = new short[this.moduleCount];
                    this.moduleY = new short[this.moduleCount];
                }
                this.moduleWidth = new short[this.moduleCount];
                this.moduleHeight = new short[this.moduleCount];
                int primitiveCount = 0;
                int primitiveTotal = 0;
                short[][] primitives = null;
                this.moduleType = new byte[this.moduleCount];
                this.moduleColor = new int[this.moduleCount];
                if ((this.flags & 4) != 0) {
                    this.moduleImage = new byte[this.moduleCount];
                }
                // these carry over to the next module when its type byte is not recognised
                boolean hasColor = false;
                boolean hasOffset = false;
                boolean hasSize = false;
                for (int m = 0; m < this.moduleCount; m++) {
                    boolean hasArc = false;
                    boolean hasTriangle = false;
                    boolean hasGradient = false;
                    if ((pFrameData[pos] & 0xff) == 0) {
                        pos++;
                        this.moduleType[m] = 0;
                        hasColor = false;
                        hasOffset = true;
                        hasSize = true;
                        if ((this.flags & 4) != 0) {
                            this.moduleImage[m] = pFrameData[pos++];
                        }
                    } else if ((pFrameData[pos] & 0xff) == 255) {
                        pos++;
                        this.moduleType[m] = 1;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                    } else if ((pFrameData[pos] & 0xff) == 254) {
                        pos++;
                        this.moduleType[m] = 2;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                    } else if ((pFrameData[pos] & 0xff) == 253) {
                        pos++;
                        this.moduleType[m] = 5;
                        hasColor = false;
                        hasOffset = false;
                        hasSize = true;
                    } else if ((pFrameData[pos] & 0xff) == 252) {
                        pos++;
                        this.moduleType[m] = 3;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                        hasArc = true;
                    } else if ((pFrameData[pos] & 0xff) == 251) {
                        pos++;
                        this.moduleType[m] = 4;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                        hasArc = true;
                    } else if ((pFrameData[pos] & 0xff) == 250) {
                        pos++;
                        this.moduleType[m] = 6;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = false;
                        hasTriangle = true;
                    } else if ((pFrameData[pos] & 0xff) == 249) {
                        pos++;
                        this.moduleType[m] = 7;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = false;
                        hasTriangle = true;
                    } else if ((pFrameData[pos] & 0xff) == 248) {
                        pos++;
                        this.moduleType[m] = 8;
                        hasColor = true;
                        hasOffset = false;
                        hasSize = true;
                        hasTriangle = false;
                    } else if ((pFrameData[pos] & 0xff) == 247) {
                        pos++;
                        this.moduleType[m] = 9;
                        hasColor = true;
                        hasGradient = true;
                        hasOffset = false;
                        hasSize = true;
                        hasTriangle = false;
                    }
                    if (hasColor) {
                        this.moduleColor[m] = (pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8)
                                + ((pFrameData[pos++] & 0xff) << 16) + ((pFrameData[pos++] & 0xff) << 24);
                    }
                    if (hasGradient) {
                        if (primitives == null) {
                            primitives = new short[this.moduleCount][];
                        }
                        short[] gradient = new short[3];
                        int endColor = (pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8)
                                + ((pFrameData[pos++] & 0xff) << 16) + ((pFrameData[pos++] & 0xff) << 24);
                        gradient[0] = (short) endColor;
                        gradient[1] = (short) (endColor >> 16);
                        gradient[2] = pFrameData[pos++];
                        primitives[m] = gradient;
                        primitiveCount++;
                        primitiveTotal += 3;
                    }
                    if (hasOffset && (this.flags & 0x20) != 0) {
                        this.moduleX[m] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        this.moduleY[m] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                    }
                    if (hasSize) {
                        if ((this.flags & 0x10) == 0) {
                            this.moduleWidth[m] = (short) (pFrameData[pos++] & 0xff);
                            this.moduleHeight[m] = (short) (pFrameData[pos++] & 0xff);
                        } else {
                            this.moduleWidth[m] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                            this.moduleHeight[m] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        }
                    }
                    if (hasArc) {
                        if (primitives == null) {
                            primitives = new short[this.moduleCount][];
                        }
                        short[] arc;
                        (arc = new short[2])[0] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        arc[1] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        primitives[m] = arc;
                        primitiveCount++;
                        primitiveTotal += 2;
                    }
                    if (hasTriangle) {
                        if (primitives == null) {
                            primitives = new short[this.moduleCount][];
                        }
                        short[] triangle;
                        (triangle = new short[4])[0] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        triangle[1] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        triangle[2] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        triangle[3] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        primitives[m] = triangle;
                        primitiveCount++;
                        primitiveTotal += 4;
                    }
                }
                if (primitiveCount > 0) {
                    this.primitiveData = new short[primitiveTotal];
                    this.primitiveIndex = new short[primitiveCount << 1];
                    int entry = 0;
                    short dataPos = 0;
                    for (short m = 0; m < this.moduleCount; m++) {
                        int length;
                        if (this.moduleType[m] != 3 && this.moduleType[m] != 4) {
                            if (this.moduleType[m] != 6 && this.moduleType[m] != 7) {
                                if (this.moduleType[m] == 9) {
                                    length = 3;
                                } else {
                                    length = -1;
                                }
                            } else {
                                length = 4;
                            }
                        } else {
                            length = 2;
                        }
                        if (length > 0) {
                            this.primitiveIndex[entry << 1] = m;
                            this.primitiveIndex[(entry << 1) + 1] = dataPos;
                            for (int j = 0; j < length; j++) {
                                this.primitiveData[dataPos] = primitives[m][j];
                                dataPos++;
                            }
                            primitives[m] = null;
                            entry++;
                        }
                    }
                }
            }
            short cellCount;
            if ((cellCount = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8))) > 0) {
                this.cellModule = new byte[cellCount];
                this.cellX = new short[cellCount];
                this.cellY = new short[cellCount];
                this.cellFlags = new byte[cellCount];
                for (int i = 0; i < cellCount; i++) {
                    this.cellModule[i] = pFrameData[pos++];
                    if ((this.flags & 0x400) == 0) {
                        this.cellX[i] = pFrameData[pos++];
                        this.cellY[i] = pFrameData[pos++];
                    } else {
                        this.cellX[i] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        this.cellY[i] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                    }
                    this.cellFlags[i] = pFrameData[pos++];
                }
            }
            if ((this.flags & 0x8000) != 0) {
                short rectCount = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                if ((this.flags & 0x400) == 0) {
                    this.collisionRects = new byte[rectCount << 2];
                    System.arraycopy(pFrameData, pos, this.collisionRects, 0, rectCount << 2);
                    pos += rectCount << 2;
                } else {
                    this.collisionRectsWide = new short[rectCount << 2];
                    pos = readShorts(pFrameData, pos, this.collisionRectsWide, 0, rectCount << 2, false);
                }
            }
            short frameCount;
            if ((frameCount = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8))) > 0) {
                this.frameCellCounts = new byte[frameCount];
                this.frameCellStart = new short[frameCount];
                if ((this.flags & 0x8000) != 0) {
                    this.collisionStart = new short[frameCount + 1];
                }
                short collisionPos = 0;
                for (int i = 0; i < frameCount; i++) {
                    this.frameCellCounts[i] = pFrameData[pos++];
                    this.frameCellStart[i] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                    if ((this.flags & 0x8000) != 0) {
                        this.collisionStart[i] = collisionPos;
                        collisionPos += pFrameData[pos++];
                    }
                }
                if ((this.flags & 0x8000) != 0) {
                    this.collisionStart[this.collisionStart.length - 1] = collisionPos;
                }
                if ((this.flags & 0x1000) == 0) {
                    int size = frameCount << 2;
                    if ((this.flags & 0x400) == 0) {
                        this.frameRects = new byte[size];
                        for (int i = 0; i < size; i++) {
                            this.frameRects[i] = pFrameData[pos++];
                        }
                    } else {
                        this.frameRectsWide = new short[size];
                        for (int i = 0; i < size; i++) {
                            this.frameRectsWide[i] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        }
                    }
                }
            }
            short animFrameCount;
            if ((animFrameCount = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8))) > 0) {
                this.animFrameIndex = new byte[animFrameCount];
                this.animFrameTime = new byte[animFrameCount];
                this.animFrameX = new short[animFrameCount];
                this.animFrameY = new short[animFrameCount];
                this.animFrameFlags = new byte[animFrameCount];
                for (int i = 0; i < animFrameCount; i++) {
                    this.animFrameIndex[i] = pFrameData[pos++];
                    this.animFrameTime[i] = pFrameData[pos++];
                    if ((this.flags & 0x40000) == 0) {
                        this.animFrameX[i] = pFrameData[pos++];
                        this.animFrameY[i] = pFrameData[pos++];
                    } else {
                        this.animFrameX[i] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                        this.animFrameY[i] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                    }
                    this.animFrameFlags[i] = pFrameData[pos++];
                }
            }
            short animCount;
            if ((animCount = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8))) > 0) {
                this.animLength = new byte[animCount];
                this.animStart = new short[animCount];
                for (int i = 0; i < animCount; i++) {
                    this.animLength[i] = pFrameData[pos++];
                    this.animStart[i] = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                }
            }
            if (this.moduleCount <= 0) {
                if (gcEnabled) {
                    System.gc();
                }
                return;
            }
            if ((this.flags & 0x1000000) != 0) {
                if (pos < pFrameData.length) {
                    short format = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                    this.paletteCount = pFrameData[pos++] & 0xff;
                    this.colorCount = pFrameData[pos++] & 0xff;
                    if (this.colorCount == 0) {
                        this.colorCount = 256;
                    }
                    if (this.palettes == null) {
                        this.palettes = new short[16][];
                    }
                    for (int p = 0; p < this.paletteCount; p++) {
                        this.palettes[p] = new short[this.colorCount];
                        if (format == -30584) {
                            // 4444 colours, one nibble per byte
                            for (int c = 0; c < this.colorCount; c++) {
                                int color = (pFrameData[pos++] & 0xf0) >> 4;
                                color += pFrameData[pos++] & 0xf0;
                                color += (pFrameData[pos++] & 0xf0) << 4;
                                color += (pFrameData[pos++] & 0xf0) << 8;
                                if ((color & 0xf000) != 61440) {
                                    this.hasAlpha = true;
                                    if ((color & 0xf000) != 0) {
                                        this.hasTranslucency = true;
                                    }
                                }
                                this.palettes[p][c] = (short) color;
                            }
                        } else if (format == 17476) {
                            // 4444 colours, two bytes each
                            for (int c = 0; c < this.colorCount; c++) {
                                short color;
                                if (((color = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8))) & 0xf000)
                                        != 61440) {
                                    this.hasAlpha = true;
                                    if ((color & 0xf000) != 0) {
                                        this.hasTranslucency = true;
                                    }
                                }
                                this.palettes[p][c] = color;
                            }
                        } else if (format == 21781) {
                            // 1555 colours converted to 4444
                            for (int c = 0; c < this.colorCount; c++) {
                                short color = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                                int alpha = -16777216;
                                if ((color & 0x8000) != 32768) {
                                    alpha = 0;
                                    this.hasAlpha = true;
                                }
                                int argb = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
                                this.palettes[p][c] = (short) ((argb >> 24 & 0xf0) << 8 | (argb >> 16 & 0xf0) << 4
                                        | argb >> 8 & 0xf0 | (argb & 0xf0) >> 4);
                            }
                        } else if (format == 25861) {
                            // 565 colours with magenta as the transparent key, converted to 4444
                            for (int c = 0; c < this.colorCount; c++) {
                                short color = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                                int alpha = -16777216;
                                if ((color & 0xffff) == 63519) {
                                    alpha = 0;
                                    this.hasAlpha = true;
                                }
                                int argb = alpha | (color & 0xf800) << 8 | (color & 0x7e0) << 5 | (color & 0x1f) << 3;
                                this.palettes[p][c] = (short) ((argb >> 24 & 0xf0) << 8 | (argb >> 16 & 0xf0) << 4
                                        | argb >> 8 & 0xf0 | (argb & 0xf0) >> 4);
                            }
                        }
                    }
                    this.encoding = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                    if (this.encoding == -23978) {
                        this.hasAlpha = true;
                        this.hasTranslucency = true;
                    }
                    if (this.encoding == 25840 || this.encoding == -22976) {
                        // bits needed for a palette index; the remaining bits hold the run length
                        int bits = this.colorCount - 1;
                        this.pixelMask = 1;
                        this.pixelShift = 0;
                        while (bits != 0) {
                            bits >>= 1;
                            this.pixelMask <<= 1;
                            this.pixelShift++;
                        }
                        this.pixelMask--;
                    }
                    if (this.moduleCount > 0) {
                        this.pixelOffsets = new int[this.moduleCount];
                        int total = 0;
                        int dataStart = pos;
                        for (int m = 0; m < this.moduleCount; m++) {
                            int size;
                            if ((this.flags & 0x80) != 0) {
                                size = (pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8)
                                        + ((pFrameData[pos++] & 0xff) << 16) + ((pFrameData[pos++] & 0xff) << 24);
                            } else {
                                size = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                            }
                            this.pixelOffsets[m] = total;
                            total += size;
                            pos += size;
                        }
                        pos = dataStart;
                        this.pixelData = new byte[total];
                        for (int m = 0; m < this.moduleCount; m++) {
                            int size;
                            if ((this.flags & 0x80) != 0) {
                                size = (pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8)
                                        + ((pFrameData[pos++] & 0xff) << 16) + ((pFrameData[pos++] & 0xff) << 24);
                            } else {
                                size = (short) ((pFrameData[pos++] & 0xff) + ((pFrameData[pos++] & 0xff) << 8));
                            }
                            System.arraycopy(pFrameData, pos, this.pixelData, this.pixelOffsets[m], size);
                            pos += size;
                        }
                    }
                }
            }
            this.moduleRemap = new short[16][];
            this.remapIndex = -1;
            int frames;
            if ((this.flags & 0x1000) != 0 && (frames = this.getFrameCount()) > 0) {
                // frame rectangles are computed from the frame contents
                int out = 0;
                if ((this.flags & 0x400) == 0) {
                    this.frameRects = new byte[frames << 2];
                    for (int f = 0; f < frames; f++) {
                        this.measureCell(tempRect, f, 0, 0, 0);
                        this.frameRects[out++] = (byte) tempRect[0];
                        this.frameRects[out++] = (byte) tempRect[1];
                        this.frameRects[out++] = (byte) (tempRect[2] - tempRect[0]);
                        this.frameRects[out++] = (byte) (tempRect[3] - tempRect[1]);
                    }
                } else {
                    this.frameRectsWide = new short[frames << 2];
                    for (int f = 0; f < frames; f++) {
                        this.measureCell(tempRect, f, 0, 0, 0);
                        this.frameRectsWide[out++] = (short) tempRect[0];
                        this.frameRectsWide[out++] = (short) tempRect[1];
                        this.frameRectsWide[out++] = (short) (tempRect[2] - tempRect[0]);
                        this.frameRectsWide[out++] = (short) (tempRect[3] - tempRect[1]);
                    }
                }
            }
            if (gcEnabled) {
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    final void clearCaches(boolean flag) {
        this.rawImage = null;
        this.palettes = null;
        this.argbPalettes = null;
        this.pixelData = null;
        this.pixelOffsets = null;
        if (gcEnabled) {
            System.gc();
        }
    }

    final int cellDataAt(int anim, int frame) {
        return this.animFrameTime[this.animStart[anim] + frame] & 0xff;
    }

    final int firstCellFlag(int anim, int frame) {
        return this.animFrameFlags[this.animStart[anim] + frame] & 0xf;
    }

    final int frameIdAt(int anim) {
        return this.animLength[anim] & 0xff;
    }

    private int frameWidthAt(int module) {
        return this.moduleWidth[module] & 0xffff;
    }

    private int frameHeightAt(int module) {
        return this.moduleHeight[module] & 0xffff;
    }

    final int cellDxAt(int index) {
        return this.animFrameX[index];
    }

    final int cellDxFor(int anim, int frame) {
        return this.animFrameX[this.animStart[anim] + frame];
    }

    final int cellDyAt(int index) {
        return this.animFrameY[index];
    }

    final int cellDyFor(int anim, int frame) {
        return this.animFrameY[this.animStart[anim] + frame];
    }

    final int cellWidthRaw(int frame) {
        if ((this.flags & 0x400) == 0) {
            return this.frameRects[(frame << 2) + 2] & 0xff;
        }
        return this.frameRectsWide[(frame << 2) + 2] & 0xffff;
    }

    final int cellHeightRaw(int frame) {
        if ((this.flags & 0x400) == 0) {
            return this.frameRects[(frame << 2) + 3] & 0xff;
        }
        return this.frameRectsWide[(frame << 2) + 3] & 0xffff;
    }

    private int glyphDxAt(int frame, int cell) {
        return this.cellX[this.frameCellStart[frame]];
    }

    private int glyphDyAt(int frame, int cell) {
        return this.cellY[this.frameCellStart[0] + cell];
    }

    final int cellIndexFor(int anim, int frame) {
        int index = this.animStart[anim] + frame;
        return (this.animFrameIndex[index] & 0xff) | (this.animFrameFlags[index] & 0xc0) << 2;
    }

    final void measureRegion(int[] out, int anim, int frame, int x, int y, int transform) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measureMode = 1;
        this.paintCell(null, anim, frame, x, y, transform, 0, 0);
        measureMode = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    final void measureCell(int[] out, int frame, int x, int y, int transform) {
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsMaxX = Integer.MIN_VALUE;
        boundsMaxY = Integer.MIN_VALUE;
        measureMode = 1;
        this.paintFrameCells(null, frame, 0, 0, 0, 0, 0);
        measureMode = 0;
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    final int getFrameCount() {
        if (this.frameCellCounts == null) {
            return 0;
        }
        return this.frameCellCounts.length;
    }

    private boolean hasPixelData(int module) {
        if (this.pixelOffsets == null) {
            return false;
        }
        if (this.pixelData == null) {
            return false;
        }
        return true;
    }

    final void readCellBounds(int frame, int index, int[] out, int transform) {
        if (this.collisionStart != null && out != null) {
            short start = this.collisionStart[frame];
            short end = this.collisionStart[frame + 1];
            int count;
            if ((count = end - start) > 0 && index < count) {
                int p = start + index << 2;
                if ((this.flags & 0x400) != 0) {
                    if (this.collisionRectsWide != null) {
                        out[0] = this.collisionRectsWide[p];
                        out[1] = this.collisionRectsWide[p + 1];
                        out[2] = this.collisionRectsWide[p + 2] & 0xffff;
                        out[3] = this.collisionRectsWide[p + 3] & 0xffff;
                    }
                } else if (this.collisionRects != null) {
                    out[0] = this.collisionRects[p];
                    out[1] = this.collisionRects[p + 1];
                    out[2] = this.collisionRects[p + 2] & 0xff;
                    out[3] = this.collisionRects[p + 3] & 0xff;
                }
                if ((transform & 1) != 0) {
                    out[0] = -out[0] - out[2];
                }
                if ((transform & 2) != 0) {
                    out[1] = -out[1] - out[3];
                }
            } else {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                out[3] = 0;
            }
        }
    }

    final void readCellPixels(int anim, int frame, int index, int[] out, int transform) {
        int cell = this.animStart[anim] + frame;
        this.readCellBounds((this.animFrameIndex[cell] & 0xff) | (this.animFrameFlags[cell] & 0xc0) << 2, index, out,
                transform ^ this.animFrameFlags[cell] & 0xf);
    }

    public static int[] pooledInts(int[] current) {
        if (current != null && current == intPool) {
            if (current != null && current == intPoolAlt) {
                return null;
            }
            if (intPoolAlt == null) {
                intPoolAlt = new int[20480];
            }
            return intPoolAlt;
        }
        if (intPool == null) {
            intPool = new int[20480];
        }
        return intPool;
    }

    public static short[] pooledShorts(short[] current) {
        if (current != null && current == shortPool) {
            if (current != null && current == shortPoolAlt) {
                return null;
            }
            if (shortPoolAlt == null) {
                shortPoolAlt = new short[20480];
            }
            return shortPoolAlt;
        }
        if (shortPool == null) {
            shortPool = new short[20480];
        }
        return shortPool;
    }

    final void enableImageMode(boolean flag) {
        this.storageFlags |= 1;
    }

    final void paintCell(Graphics g, int anim, int frame, int x, int y, int transform, int screenW, int screenH) {
        int index = this.animStart[anim] + frame;
        int frameIndex = (this.animFrameIndex[index] & 0xff) | (this.animFrameFlags[index] & 0xc0) << 2;
        int dx = this.animFrameX[index];
        int dy = this.animFrameY[index];
        int cellTransform = this.animFrameFlags[index] & 0xf;
        if ((transform & 1) != 0) {
            cellTransform = flipXTable[cellTransform & 7] | cellTransform & ~7;
            dx = -dx;
        }
        if ((transform & 2) != 0) {
            cellTransform = flipYTable[cellTransform & 7] | cellTransform & ~7;
            dy = -dy;
        }
        if ((transform & 4) != 0) {
            cellTransform = rotateTable[cellTransform & 7] | cellTransform & ~7;
            int swap = dx;
            dx = -dy;
            dy = swap;
        }
        if (GraphicsHelper.isEffectActive(11)) {
            int percent;
            dx = (percent = GraphicsHelper.effectParams[11][1]) * dx / 100;
            dy = percent * dy / 100;
        }
        this.paintFrameCells(g, frameIndex, x + dx, y + dy, cellTransform, 0, 0);
    }

    final void paintFrameCells(Graphics g, int frame, int x, int y, int transform, int screenW, int screenH) {
        int count;
        if ((count = this.frameCellCounts[frame] & 0xff) > 0) {
            for (int c = 0; c < count; c++) {
                int index = this.frameCellStart[frame] + c;
                int cellTransform = this.cellFlags[index] & 0xff;
                int module;
                int sourceModule = module = (this.cellModule[index] & 0xff) | (cellTransform & 0xc0) << 2;
                if ((cellTransform & 0x10) == 0 && this.remapIndex >= 0) {
                    module = this.moduleRemap[this.remapIndex][module];
                }
                int width = 0;
                int height = 0;
                if ((cellTransform & 0x10) == 0) {
                    width = this.frameWidthAt(module);
                    height = this.frameHeightAt(module);
                }
                int dx = this.cellX[index];
                int dy = this.cellY[index];
                if ((cellTransform & 4) != 0) {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                if ((transform & 1) != 0) {
                    cellTransform = flipXTable[cellTransform & 7] | cellTransform & ~7;
                    dx = -dx - width;
                }
                if ((transform & 2) != 0) {
                    cellTransform = flipYTable[cellTransform & 7] | cellTransform & ~7;
                    dy = -dy - height;
                }
                if ((transform & 4) != 0) {
                    cellTransform = rotateTable[cellTransform & 7] | cellTransform & ~7;
                    int swap = dx;
                    dx = -dy - height;
                    dy = swap;
                }
                if (GraphicsHelper.isEffectActive(11)) {
                    int percent;
                    dx = (percent = GraphicsHelper.effectParams[11][1]) * dx / 100;
                    dy = percent * dy / 100;
                }
                int cellPosX = x + dx;
                int cellPosY = y + dy;
                // bit 0x10 marks a nested frame instead of a module
                if ((cellTransform & 0x10) != 0) {
                    this.paintFrameCells(g, module, cellPosX, cellPosY, cellTransform & 0xf, screenW, screenH);
                } else {
                    this.paintFrame(g, sourceModule, cellPosX, cellPosY, cellTransform & 0xf);
                }
            }
        }
    }

    final void setPaletteFrame(int palette, int from, int to, int reserved) {
        this.ensureCacheSlot(palette);
        if (this.moduleCount == 0) {
            return;
        }
        if (to == -1) {
            to = this.moduleCount - 1;
        }
        if ((this.flags & 0x1000008) != 0) {
            int previousPalette = this.currentPalette;
            this.currentPalette = palette;
            if (gcEnabled) {
                System.gc();
            }
            for (int m = from; m <= to; m++) {
                if (this.moduleType[m] == 0) {
                    int width = this.frameWidthAt(m);
                    int height = this.frameHeightAt(m);
                    short[] pixels;
                    if (width > 0 && height > 0 && (pixels = this.decodeCell(m)) != null) {
                        int size = width * height;
                        if ((this.storageFlags & 1) == 0) {
                            boolean alpha = false;
                            for (int i = 0; i < size; i++) {
                                if ((pixels[i] & 0xf000) != 61440) {
                                    alpha = true;
                                    break;
                                }
                            }
                            int[] rgb = new int[size];
                            Image image = DirectUtils.createImage(width, height, 0);
                            DirectGraphics graphics = DirectUtils.getDirectGraphics(image.getGraphics());
                            graphics.drawPixels(pixels, alpha, 0, width, 0, 0, width, height, 0, 4444);
                            GraphicsHelper.getRgb(image, rgb, 0, width, 0, 0, width, height);
                            this.imageCache[palette][m] = GraphicsHelper.createRgbImage(rgb, width, height, alpha);
                            continue;
                        }
                        if (this.pixelCache[palette][m] == null || this.pixelCache[palette][m].length != size) {
                            this.pixelCache[palette][m] = null;
                            this.pixelCache[palette][m] = new short[size];
                        }
                        System.arraycopy(pixels, 0, this.pixelCache[palette][m], 0, size);
                    }
                }
            }
            if (gcEnabled) {
                System.gc();
            }
            this.currentPalette = previousPalette;
        }
        if (gcEnabled) {
            System.gc();
        }
    }

    private void ensureCacheSlot(int palette) {
        if ((this.storageFlags & 1) == 0) {
            if (this.imageCache == null) {
                this.imageCache = new Image[this.paletteCount][];
            }
            if (this.imageCache[palette] == null) {
                this.imageCache[palette] = new Image[this.moduleCount];
            }
        } else {
            if (this.pixelCache == null) {
                this.pixelCache = new short[this.paletteCount][][];
            }
            if (this.pixelCache[palette] == null) {
                this.pixelCache[palette] = new short[this.moduleCount][];
            }
        }
    }

    private int findPrimitiveIndex(int module) {
        if (this.primitiveIndex != null) {
            for (int i = 0; i < this.primitiveIndex.length; i += 2) {
                if (this.primitiveIndex[i] == module) {
                    return this.primitiveIndex[i + 1];
                }
            }
        }
        return -1;
    }

    final void paintFrame(Graphics g, int module, int x, int y, int transform) {
        if (this.remapIndex >= 0) {
            module = this.moduleRemap[this.remapIndex][module];
        }
        int width = this.frameWidthAt(module);
        int height = this.frameHeightAt(module);
        int sourceWidth = width;
        int sourceHeight = height;
        if ((transform & 4) != 0) {
            int swap = width;
            width = height;
            height = swap;
        }
        if (this.moduleType[module] != 0 && g != null) {
            if (GraphicsHelper.isEffectActive(7)) {
                g.setColor(GraphicsHelper.applyColorEffect(this.moduleColor[module]));
            } else if (GraphicsHelper.isEffectActive(12)) {
                g.setColor(GraphicsHelper.effectParams[12][0]);
            } else {
                g.setColor(this.moduleColor[module]);
            }
            if (GraphicsHelper.isEffectActive(11)) {
                int percent = GraphicsHelper.effectParams[11][1];
                width = width * percent / 100;
                height = height * percent / 100;
            }
            switch (this.moduleType[module]) {
                case 1:
                    width--;
                    height--;
                    if (GraphicsHelper.isEffectActive(10)) {
                        int alpha = GraphicsHelper.effectParams[10][1];
                        GraphicsHelper.drawRectArgb(g, x, y, width, height, this.moduleColor[module] & 0xffffff | alpha << 24);
                        return;
                    }
                    GraphicsHelper.drawRect(x, y, width, height);
                    return;
                case 2:
                    if ((this.moduleColor[module] & ~0xffffff) != -16777216 && (this.moduleColor[module] & ~0xffffff) != 0) {
                        if (GraphicsHelper.isEffectActive(7)) {
                            GraphicsHelper.setArgbColor(GraphicsHelper.applyColorEffect(this.moduleColor[module]));
                            GraphicsHelper.fillRectArgb(g, x, y, width, height);
                            return;
                        }
                        GraphicsHelper.setArgbColor(this.moduleColor[module]);
                        GraphicsHelper.fillRectArgb(g, x, y, width, height);
                        return;
                    }
                    if (GraphicsHelper.isEffectActive(10)) {
                        int alpha = GraphicsHelper.effectParams[10][1];
                        GraphicsHelper.setArgbColor(this.moduleColor[module] & 0xffffff | alpha << 24);
                        GraphicsHelper.fillRectArgb(g, x, y, width, height);
                        return;
                    }
                    GraphicsHelper.fillRect(g, x, y, width, height);
                    return;
                case 3:
                case 4: {
                    int p;
                    if ((p = this.findPrimitiveIndex(module)) != -1) {
                        int startAngle = this.primitiveData[p];
                        int arcAngle = this.primitiveData[p + 1];
                        if ((transform & 1) != 0) {
                            startAngle = 180 - startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((transform & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((transform & 4) != 0) {
                            startAngle -= 90;
                        }
                        if (this.moduleType[module] == 3) {
                            g.drawArc(x, y, width, height, startAngle, arcAngle);
                        } else {
                            g.fillArc(x, y, width, height, startAngle, arcAngle);
                        }
                    }
                    return;
                }
                case 6:
                case 7: {
                    int p;
                    if ((p = this.findPrimitiveIndex(module)) != -1) {
                        short x2 = this.primitiveData[p];
                        short y2 = this.primitiveData[p + 1];
                        short x3 = this.primitiveData[p + 2];
                        short y3 = this.primitiveData[p + 3];
                        if (this.moduleType[module] == 6) {
                            g.drawLine(x, y, x + x2, y + y2);
                            g.drawLine(x + x2, y + y2, x + x3, y + y3);
                            g.drawLine(x, y, x + x3, y + y3);
                        } else {
                            g.fillTriangle(x, y, x + x2, y + y2, x + x3, y + y3);
                        }
                    }
                    return;
                }
                case 8: {
                    int x1 = x;
                    int x2 = x + width;
                    int y1 = y;
                    int y2 = y + height;
                    if ((transform & 1) != 0) {
                        x1 = x2;
                        x2 = x;
                    }
                    if ((transform & 2) != 0) {
                        y1 = y2;
                        y2 = y;
                    }
                    if ((transform & 4) != 0) {
                        int swap = x1;
                        x1 = x2;
                        x2 = swap;
                    }
                    GraphicsHelper.drawLine(g, x1, y1, x2, y2);
                    return;
                }
                case 9: {
                    int p;
                    if ((p = this.findPrimitiveIndex(module)) != -1) {
                        int startColor = this.moduleColor[module];
                        int endColor = (this.primitiveData[p] & 0xffff) | this.primitiveData[p + 1] << 16 & ~0xffff;
                        short direction = this.primitiveData[p + 2];
                        if ((transform & 1) != 0 && direction < 2) {
                            int swap = startColor;
                            startColor = endColor;
                            endColor = swap;
                        }
                        if ((transform & 2) != 0 && direction > 1) {
                            int swap = startColor;
                            startColor = endColor;
                            endColor = swap;
                        }
                        int mode;
                        if (direction == 0) {
                            mode = 4;
                        } else if (direction == 1) {
                            mode = 8;
                        } else if (direction == 2) {
                            mode = 16;
                        } else {
                            mode = 32;
                        }
                        if ((transform & 4) != 0) {
                            if (mode == 4) {
                                mode = 16;
                            } else if (mode == 8) {
                                mode = 32;
                            } else if (mode == 16) {
                                mode = 8;
                            } else if (mode == 32) {
                                mode = 4;
                            }
                        }
                        GraphicsHelper.fillGradient(x, y, width, height, startColor, endColor, mode);
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (measureMode == 1) {
            if (x < boundsMinX) {
                boundsMinX = x;
            }
            if (y < boundsMinY) {
                boundsMinY = y;
            }
            if (x + width > boundsMaxX) {
                boundsMaxX = x + width;
            }
            if (y + height > boundsMaxY) {
                boundsMaxY = y + height;
            }
            return;
        }
        if (width > 0 && height > 0) {
            if (GraphicsHelper.hasClip(g)) {
                int clipX = GraphicsHelper.getClipX(g);
                int clipY = GraphicsHelper.getClipY(g);
                int clipWidth = GraphicsHelper.getClipWidth(g);
                int clipHeight = GraphicsHelper.getClipHeight(g);
                if (GraphicsHelper.isEffectActive(11)) {
                    int percent = GraphicsHelper.effectParams[11][1];
                    int scaledWidth = width * percent / 100;
                    int scaledHeight = height * percent / 100;
                    if (x + scaledWidth < clipX || y + scaledHeight < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                        return;
                    }
                } else if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                    return;
                }
            }
            Image image = null;
            short[] pixels = null;
            if ((this.flags & 0x1000008) != 0) {
                boolean alpha = this.hasAlpha;
                if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
                    image = this.imageCache[this.currentPalette][module];
                }
                if (image != null) {
                    if (GraphicsHelper.effectsEnabled && (GraphicsHelper.effectMask & 0x1de0) != 0) {
                        short[] effectPixels;
                        if ((effectPixels = GraphicsHelper.applyImageEffects(g, image, x, y, sourceWidth, sourceHeight, transform,
                                alpha, this.hasTranslucency)) == null) {
                            return;
                        }
                        boolean effectAlpha = GraphicsHelper.effectAlpha;
                        int effectWidth = GraphicsHelper.effectWidth;
                        int effectHeight = GraphicsHelper.effectHeight;
                        (directGraphics = DirectUtils.getDirectGraphics(g))
                                .drawPixels(effectPixels, effectAlpha, 0, effectWidth, x, y, effectWidth, effectHeight, 0, 4444);
                        return;
                    }
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    if (transformToSprite[transform & 7] == 0) {
                        g.drawImage(image, x, y, 0);
                        return;
                    }
                    g.drawRegion(image, 0, 0, imageWidth, imageHeight, transformToSprite[transform & 7], x, y, 0);
                    return;
                }
                if (this.pixelCache != null && this.pixelCache[this.currentPalette] != null) {
                    pixels = this.pixelCache[this.currentPalette][module];
                }
                if (pixels == null && (pixels = this.decodeCell(module)) == null) {
                    return;
                }
                if (GraphicsHelper.effectsEnabled && (GraphicsHelper.effectMask & 0x1de0) != 0) {
                    if ((GraphicsHelper.effectMask & 0x1de0 & 0x1480) != 0) {
                        if ((pixels = GraphicsHelper.applyPixelEffects(g, pixels, x, y, sourceWidth, sourceHeight, 0, alpha,
                                this.hasTranslucency)) == null) {
                            return;
                        }
                    } else {
                        pixels = GraphicsHelper.applyPixelEffects(g, pixels, x, y, sourceWidth, sourceHeight, transform, alpha,
                                this.hasTranslucency);
                        transform = 0;
                        if (pixels == null) {
                            return;
                        }
                        alpha = GraphicsHelper.effectAlpha;
                        width = GraphicsHelper.effectWidth;
                        height = GraphicsHelper.effectHeight;
                    }
                }
                directGraphics = DirectUtils.getDirectGraphics(g);
                int manipulation = transformToManipulation[transform & 7];
                if ((transform & 4) != 0) {
                    directGraphics.drawPixels(pixels, alpha, 0, height, x, y, height, width, manipulation, 4444);
                    return;
                }
                directGraphics.drawPixels(pixels, alpha, 0, width, x, y, width, height, manipulation, 4444);
            }
        }
    }

    private short[] decodeCell(int module) {
        if (this.hasPixelData(module)) {
            if (this.decodePixels(this.pixelData, this.pixelOffsets[module], this.frameWidthAt(module), this.frameHeightAt(module))) {
                return shortPool;
            }
        }
        return null;
    }

    private boolean decodePixels(byte[] source, int pos, int width, int height) {
        int out = 0;
        int total = width * height;
        if (shortPool == null) {
            shortPool = new short[20480];
        }
        if (this.palettes == null) {
            return false;
        }
        short[] palette;
        if ((palette = this.palettes[this.currentPalette]) == null) {
            return false;
        }
        if (this.encoding == 25840) {
            // palette index in the low bits, run length in the high bits
            while (out < total) {
                int value = source[pos++] & 0xff;
                short color = palette[value & this.pixelMask];
                int run = value >> this.pixelShift;
                while (run-- >= 0) {
                    shortPool[out++] = color;
                }
            }
        } else if (this.encoding == 10225) {
            // values above 127 start a run of the following index
            while (out < total) {
                int value;
                if ((value = source[pos++] & 0xff) > 127) {
                    short color = palette[source[pos++] & 0xff];
                    value -= 128;
                    while (value-- > 0) {
                        shortPool[out++] = color;
                    }
                    continue;
                }
                shortPool[out++] = palette[value];
            }
        } else if (this.encoding == 22258) {
            // negative counts are literal runs, positive counts repeat one index
            pos--;
            out--;
            total--;
            while (out < total) {
                pos++;
                int count;
                if ((count = source[pos]) < 0) {
                    count += 128;
                    do {
                        out++;
                        pos++;
                        shortPool[out] = palette[source[pos] & 0xff];
                    } while (--count > 0);
                    continue;
                }
                pos++;
                short color = palette[source[pos] & 0xff];
                do {
                    out++;
                    shortPool[out] = color;
                } while (--count > 0);
            }
        } else if (this.encoding == 5632) {
            // 4 bits per pixel
            int count = (total + ((total & 1) == 0 ? 0 : 2)) >> 1;
            while (--count >= 0) {
                byte packed = source[pos++];
                shortPool[out++] = palette[packed >> 4 & 0xf];
                shortPool[out++] = palette[packed & 0xf];
            }
        } else if (this.encoding == 1024) {
            // 2 bits per pixel
            int count = (total + ((total & 3) == 0 ? 0 : 4)) >> 2;
            while (--count >= 0) {
                byte packed = source[pos++];
                shortPool[out++] = palette[packed >> 6 & 3];
                shortPool[out++] = palette[packed >> 4 & 3];
                shortPool[out++] = palette[packed >> 2 & 3];
                shortPool[out++] = palette[packed & 3];
            }
        } else if (this.encoding == 512) {
            // 1 bit per pixel
            int count = (total + ((total & 7) == 0 ? 0 : 8)) >> 3;
            while (--count >= 0) {
                byte packed = source[pos++];
                shortPool[out++] = palette[packed >> 7 & 1];
                shortPool[out++] = palette[packed >> 6 & 1];
                shortPool[out++] = palette[packed >> 5 & 1];
                shortPool[out++] = palette[packed >> 4 & 1];
                shortPool[out++] = palette[packed >> 3 & 1];
                shortPool[out++] = palette[packed >> 2 & 1];
                shortPool[out++] = palette[packed >> 1 & 1];
                shortPool[out++] = palette[packed & 1];
            }
        } else if (this.encoding == -23978) {
            // run-length colour indices followed by a run-length alpha channel
            while (out < total) {
                int count;
                if ((count = source[pos++] & 0xff) > 127) {
                    count -= 128;
                    while (count-- > 0) {
                        shortPool[out++] = palette[source[pos++] & 0xff];
                    }
                    continue;
                }
                short color = palette[source[pos++] & 0xff];
                while (count-- > 0) {
                    shortPool[out++] = color;
                }
            }
            int i = 0;
            while (i < total) {
                int alpha;
                if ((alpha = source[pos++] & 0xff) == 254) {
                    int run = source[pos++] & 0xff;
                    int value = source[pos++] & 0xff;
                    while (run-- > 0) {
                        shortPool[i] = (short) ((value & 0xf0) << 8 | shortPool[i] & 0xfff);
                        i++;
                    }
                    continue;
                }
                shortPool[i] = (short) ((alpha & 0xf0) << 8 | shortPool[i] & 0xfff);
                i++;
            }
        }
        return true;
    }

    final void loadKerningTable(short[] table) {
        this.kerningSize = table[0];
        this.kerningTable = new short[this.kerningSize][];
        int pos = 1;
        for (int i = 0; i < this.kerningSize; i++) {
            this.kerningTable[i] = new short[2];
            this.kerningTable[i][0] = table[pos++];
            this.kerningTable[i][1] = table[pos++];
        }
        // extra entries for slots that hold more than one character
        int p = pos;
        while (p < table.length) {
            short slot = table[p++];
            short extra;
            short[] entry;
            (entry = new short[((extra = table[p++]) << 1) + 2])[0] = this.kerningTable[slot][0];
            entry[1] = this.kerningTable[slot][1];
            for (int j = 0; j < extra; j++) {
                entry[(j << 1) + 2] = table[p++];
                entry[(j << 1) + 3] = table[p++];
            }
            this.kerningTable[slot] = entry;
        }
        this.baselineOffset = -this.glyphDyAt(0, 0);
        int top = this.glyphDyAt(0, 1);
        this.lineHeight = this.baselineOffset + top;
        this.lineSpacing = this.glyphDyAt(0, 2) - this.glyphDyAt(0, 1);
        this.spaceWidth = this.glyphDxAt(this.kerningLookup(32), 0);
    }

    private int kerningLookup(int character) {
        if (this.kerningTable == null) {
            return 0;
        }
        int slot = character % this.kerningSize;
        if (this.kerningTable[slot][0] == character) {
            return this.kerningTable[slot][1];
        }
        int i = 2;
        int length = this.kerningTable[slot].length;
        for (; i < length && this.kerningTable[slot][i] != character; i += 2) {
        }
        if (i >= length) {
            return 1;
        }
        return this.kerningTable[slot][i + 1];
    }

    final int scaledLineSpacing() {
        if (this.scale >= 0) {
            return this.lineSpacing * this.scale >> 8;
        }
        return this.lineSpacing;
    }

    final int scaledLineHeight() {
        if (this.scale >= 0) {
            return this.lineHeight * this.scale >> 8;
        }
        return this.lineHeight;
    }

    private int scaledBaseline() {
        if (this.scale >= 0) {
            return this.spaceWidth * this.scale >> 8;
        }
        return this.spaceWidth;
    }

    private int letterSpacing() {
        if (this.scale >= 0) {
            return 0 * this.scale >> 8;
        }
        return 0;
    }

    private int scaledAdvance() {
        if (this.scale >= 0) {
            return this.lineHeight * this.scale >> 8;
        }
        return this.lineHeight;
    }

    final short[] layoutText(String text, int maxWidth, boolean forceCenter) {
        if (lineBuffer == null) {
            lineBuffer = new short[1000];
        }
        int length = text.length();
        short lineWidth = 0;
        short outPos = 1;
        short lastSpace = 0;
        // style in effect at the last possible break point
        boolean breakBold = this.bold;
        boolean breakUnderline = this.underline;
        int breakPalette = this.currentPalette;
        boolean canBreak = false;
        short wordWidth = 0;
        boolean curBold = this.bold;
        boolean curUnderline = this.underline;
        int curPalette = this.currentPalette;
        int lineStyle = (curPalette & 0xfff) | (curBold ? 4096 : 0) | (curUnderline ? 8192 : 0);
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = text.charAt(i)) == ' ') {
                if (c == ' ') {
                    lineWidth += this.scaledBaseline();
                }
                lastSpace = (short) i;
                breakBold = curBold;
                canBreak = true;
                wordWidth = 0;
                breakUnderline = curUnderline;
                breakPalette = curPalette;
                if (lineWidth > maxWidth) {
                    canBreak = false;
                    for (int j = lastSpace; j >= 0 && text.charAt(j) == ' '; j--) {
                        if (text.charAt(j) == ' ') {
                            lineWidth -= this.scaledBaseline();
                        }
                    }
                    for (; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++) {
                    }
                    i = --lastSpace;
                    curBold = breakBold;
                    lineBuffer[outPos++] = (short) (lastSpace + 1);
                    lineBuffer[outPos++] = lineWidth;
                    lineBuffer[outPos++] = (short) lineStyle;
                    curUnderline = breakUnderline;
                    curPalette = breakPalette;
                    lineStyle = (breakPalette & 0xfff) | (breakBold ? 4096 : 0) | (breakUnderline ? 8192 : 0);
                    lineWidth = 0;
                }
            } else if (c == '\\') {
                i++;
                char code;
                if ((code = text.charAt(i)) == '^') {
                    curBold = !curBold;
                } else if (code == '_') {
                    curUnderline = !curUnderline;
                } else {
                    int palette = code & 0xff;
                    palette -= 48;
                    if (palette < this.paletteCount) {
                        curPalette = palette;
                    }
                }
            } else if (c == '\n') {
                lineBuffer[outPos++] = (short) i;
                lineBuffer[outPos++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                lineBuffer[outPos++] = (short) lineStyle;
                lineStyle = (curPalette & 0xfff) | (curBold ? 4096 : 0) | (curUnderline ? 8192 : 0);
            } else {
                int glyph;
                if (c < ' ') {
                    if (c == '\u0001') {
                        i++;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    i++;
                    glyph = text.charAt(i);
                } else {
                    glyph = this.kerningLookup(c);
                }
                if (glyph >= this.getFrameCount()) {
                    glyph = 0;
                }
                int advance = this.charAdvance(glyph) + this.letterSpacing();
                if (curBold) {
                    advance++;
                }
                wordWidth += advance;
                if ((lineWidth += advance) > maxWidth && canBreak) {
                    canBreak = false;
                    for (int j = lastSpace; j >= 0 && text.charAt(j) == ' '; j--) {
                        if (text.charAt(j) == ' ') {
                            lineWidth -= this.scaledBaseline();
                        }
                    }
                    lineBuffer[outPos++] = (short) (lastSpace + 1);
                    lineBuffer[outPos++] = (short) (lineWidth - wordWidth);
                    lineBuffer[outPos++] = (short) lineStyle;
                    curUnderline = breakUnderline;
                    curPalette = breakPalette;
                    lineStyle = (breakPalette & 0xfff) | (breakBold ? 4096 : 0) | (breakUnderline ? 8192 : 0);
                    lineWidth = 0;
                    i = lastSpace;
                    curBold = breakBold;
                }
            }
        }
        lineBuffer[outPos++] = (short) length;
        lineBuffer[outPos++] = lineWidth;
        lineBuffer[outPos++] = (short) lineStyle;
        lineBuffer[0] = (short) (outPos / 3);
        return lineBuffer;
    }

    final String wrapText(String text, int maxWidth) {
        String result = "";
        short start = 0;
        short[] lines = this.layoutText(text, maxWidth, false);
        for (int i = 0; i < lines[0]; i++) {
            if (start != 0 && (start >= text.length() || text.charAt(start) != '\n')) {
                result = result + "\n";
            }
            result = result + text.substring(start, lines[i * 3 + 1]);
            start = lines[i * 3 + 1];
        }
        return result;
    }

    final void drawLines(Graphics graphics, String text, short[] lineData, int x, int y, int startLine, int linesToDraw,
            int anchor, int alignment) {
        short lineCount = lineData[0];
        int advance = this.scaledAdvance();
        if (linesToDraw == -1) {
            linesToDraw = lineCount;
        }
        if (startLine + linesToDraw > lineCount) {
            linesToDraw = lineCount - startLine;
        }
        int step = this.scaledLineSpacing() + advance;
        if ((anchor & 0x20) != 0) {
            y -= step * (linesToDraw - 1);
        } else if ((anchor & 2) != 0) {
            y -= step * (linesToDraw - 1) >> 1;
        }
        savedPalette = this.currentPalette;
        boolean previousBold = this.bold;
        boolean previousUnderline = this.underline;
        int drawn = 0;
        for (int line = startLine; line < lineCount && drawn <= linesToDraw - 1; line++, drawn++) {
            rangeStart = line > 0 ? lineData[(line - 1) * 3 + 1] : 0;
            rangeEnd = lineData[line * 3 + 1];
            if (rangeStart < text.length() && text.charAt(rangeStart) == '\n') {
                rangeStart++;
            }
            int lineX = x;
            int lineY = y + drawn * step;
            if ((anchor & 0x2b) != 0) {
                if (this.scale >= 0) {
                    if ((anchor & 8) != 0) {
                        lineX = x - (lineData[(line + 1) * 3 - 1] * this.scale >> 8);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (lineData[(line + 1) * 3 - 1] * this.scale >> 9);
                    }
                } else if ((anchor & 8) != 0) {
                    lineX = x - lineData[(line + 1) * 3 - 1];
                } else if ((anchor & 1) != 0) {
                    lineX = x - (lineData[(line + 1) * 3 - 1] >> 1);
                }
                if ((anchor & 0x20) != 0) {
                    lineY -= this.scaledAdvance();
                } else if ((anchor & 2) != 0) {
                    lineY -= this.scaledAdvance() >> 1;
                }
            }
            short style = lineData[(line + 1) * 3];
            this.bold = (style & 0x1000) != 0;
            this.underline = (style & 0x2000) != 0;
            this.selectPalette(style & 0xfff);
            this.drawTextRun(graphics, text, lineX, lineY, 0, false);
        }
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        this.currentPalette = savedPalette;
        this.bold = previousBold;
        this.underline = previousUnderline;
    }

    final void measureText(String text, char[] chars) {
        if (text == null && chars == null) {
            return;
        }
        textWidth = 0;
        textHeight = this.scaledAdvance();
        int width = 0;
        boolean fromString = text != null;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end;
        if (fromString) {
            end = rangeEnd >= 0 ? rangeEnd : text.length();
        } else {
            end = rangeEnd >= 0 ? rangeEnd : chars.length;
        }
        boolean isBold = this.bold;
        for (int i = start; i < end; i++) {
            char c;
            if ((c = fromString ? text.charAt(i) : chars[i]) == '\\') {
                i++;
                if ((fromString ? text.charAt(i) : chars[i]) == '^') {
                    isBold = !isBold;
                }
            } else {
                int glyph;
                if (c > ' ') {
                    glyph = this.kerningLookup(c);
                } else {
                    if (c == ' ') {
                        if (c == ' ') {
                            width += this.scaledBaseline();
                        }
                        continue;
                    }
                    if (c == ' ') {
                        width += this.scaledBaseline();
                        continue;
                    }
                    if (c == '\n') {
                        if (width > textWidth) {
                            textWidth = width;
                        }
                        width = 0;
                        textHeight += this.scaledLineSpacing() + this.scaledAdvance();
                        continue;
                    }
                    if (c == '\u0001') {
                        i++;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    i++;
                    glyph = fromString ? text.charAt(i) : chars[i];
                }
                width += this.charAdvance(glyph);
                if (isBold) {
                    width++;
                }
            }
        }
        if (width > textWidth) {
            textWidth = width;
        }
        if (textWidth > 0) {
            textWidth -= this.letterSpacing();
        }
    }

    final void drawTextRun(Graphics graphics, String text, int x, int y, int anchor, boolean restorePalette) {
        if (text != null) {
            int baseY;
            if (this.scale >= 0) {
                baseY = y + (this.baselineOffset * this.scale >> 8);
            } else {
                baseY = y + this.baselineOffset;
            }
            boolean fromString = text != null;
            this.measureText(text, null);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    baseY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    baseY -= textHeight >> 1;
                }
            }
            int penX = x;
            int penY = baseY;
            if (restorePalette) {
                savedPalette = this.currentPalette;
            }
            int start = rangeStart >= 0 ? rangeStart : 0;
            int end;
            if (fromString) {
                end = rangeEnd >= 0 ? rangeEnd : text.length();
            } else {
                end = rangeEnd >= 0 ? rangeEnd : ((char[]) null).length;
            }
            if (rangeLimit >= 0 && end > rangeLimit) {
                end = rangeLimit;
            }
            for (int i = start; i < end; i++) {
                char c;
                if ((c = fromString ? text.charAt(i) : ((char[]) null)[i]) == '\\') {
                    i++;
                    char code;
                    if ((code = fromString ? text.charAt(i) : ((char[]) null)[i]) == '_') {
                        this.underline = !this.underline;
                    } else if (code == '^') {
                        this.bold = !this.bold;
                    } else {
                        this.selectPalette((code & 0xff) - 48);
                    }
                } else {
                    int glyph;
                    if (c > ' ') {
                        glyph = this.kerningLookup(c);
                    } else {
                        if (c == ' ') {
                            if (this.underline) {
                                int underscore = this.kerningLookup(95);
                                int underscoreX = penX + (this.scaledBaseline() - this.charAdvance(underscore) >> 1);
                                this.paintFrameCells(graphics, underscore, underscoreX, penY, 0, 0, 0);
                            }
                            penX += this.scaledBaseline();
                            continue;
                        }
                        if (c == '\n') {
                            penX = x;
                            penY += this.scaledLineSpacing() + this.scaledAdvance();
                            continue;
                        }
                        if (c == '\u0001') {
                            i++;
                            char palette;
                            if ((palette = fromString ? text.charAt(i) : ((char[]) null)[i]) < this.paletteCount) {
                                this.selectPalette(palette);
                            }
                            if (palette == '\u00ff') {
                                this.currentPalette = savedPalette;
                            }
                            continue;
                        }
                        if (c != '\u0002') {
                            continue;
                        }
                        i++;
                        glyph = fromString ? text.charAt(i) : ((char[]) null)[i];
                    }
                    this.paintFrameCells(graphics, glyph, penX, penY, 0, 0, 0);
                    if (this.underline) {
                        int underscore = this.kerningLookup(95);
                        int underscoreX = penX + (this.charAdvance(glyph) - this.charAdvance(underscore) >> 1);
                        this.paintFrameCells(graphics, underscore, underscoreX, penY, 0, 0, 0);
                    }
                    if (this.bold) {
                        penX++;
                        this.paintFrameCells(graphics, glyph, penX, penY, 0, 0, 0);
                    }
                    penX += this.charAdvance(glyph) + this.letterSpacing();
                }
            }
            if (restorePalette) {
                this.currentPalette = savedPalette;
            }
        }
    }

    final void drawMultiline(Graphics graphics, String text, int x, int y, int anchor) {
        int length = text.length();
        // drawn centred at x = 120 with anchor 3, whatever x and anchor are passed
        int lineAnchor = 3;
        int lineX = 120;
        int breakCount = 2;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                breakCount++;
            }
        }
        int[] breaks = new int[breakCount];
        int lines = 0;
        breaks[0] = -1;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                lines++;
                breaks[lines] = i;
            }
        }
        lines++;
        breaks[lines] = length;
        int step = this.scaledLineSpacing() + this.scaledAdvance();
        if ((lineAnchor & 0x20) != 0) {
            y -= step * (lines - 1);
        } else if ((lineAnchor & 2) != 0) {
            y -= step * (lines - 1) >> 1;
        }
        for (int line = 0; line < lines; line++) {
            rangeStart = breaks[line] + 1;
            rangeEnd = breaks[line + 1];
            this.drawTextRun(graphics, text, lineX, y + line * step, lineAnchor, false);
        }
        rangeStart = -1;
        rangeEnd = -1;
    }

    private final int charAdvance(int glyph) {
        if (this.scale >= 0) {
            return this.glyphDxAt(glyph, 0) * this.scale >> 8;
        }
        return this.glyphDxAt(glyph, 0);
    }

    final void selectPalette(int palette) {
        if (palette < this.paletteCount && palette >= 0) {
            this.currentPalette = palette;
        }
    }

    final int getPalette() {
        return this.currentPalette;
    }

    private static int readShorts(byte[] source, int pos, short[] target, int offset, int count, boolean singleByte) {
        for (int i = 0; i < count; i++) {
            target[i] = singleByte ? source[pos++] : (short) ((source[pos++] & 0xff) + ((source[pos++] & 0xff) << 8));
        }
        return pos;
    }

    static final int[] transformInts(int[] pixels, int width, int height, int transform) {
        if ((transform & 7) == 0) {
            return pixels;
        }
        int[] out = pooledInts(pixels);
        int outPos = 0;
        int srcPos = 0;
        switch (transform & 7) {
            case 1: {
                int dst = width * height;
                int src = width * (height - 1);
                int rows = height;
                while (--rows >= 0) {
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src++];
                    }
                    src -= width << 1;
                }
                break;
            }
            case 2: {
                int dst = (height - 1) * width;
                int rows = height;
                while (--rows >= 0) {
                    System.arraycopy(pixels, srcPos, out, dst, width);
                    dst -= width;
                    srcPos += width;
                }
                break;
            }
            case 3: {
                int src = width * height - 1;
                while (src >= 0) {
                    out[outPos++] = pixels[src--];
                }
                break;
            }
            case 4: {
                int dst = width * height;
                int rows = height;
                while (--rows >= 0) {
                    int src = rows;
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src];
                        src += height;
                    }
                }
                break;
            }
            case 5: {
                int dst = width * height;
                int rows = height;
                while (--rows >= 0) {
                    int src = height - 1 - rows;
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src];
                        src += height;
                    }
                }
                break;
            }
            case 6: {
                int dst;
                int column = (dst = width * height) - 1;
                int rows = height;
                while (--rows >= 0) {
                    int src = column--;
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src];
                        src -= height;
                    }
                }
                break;
            }
            case 7: {
                int dst;
                int column = (dst = width * height) - height;
                int rows = height;
                while (--rows >= 0) {
                    int src = column++;
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src];
                        src -= height;
                    }
                }
                break;
            }
            default:
                break;
        }
        return out;
    }

    static final short[] transformShorts(short[] pixels, int width, int height, int transform) {
        if ((transform & 7) == 0) {
            return pixels;
        }
        short[] out = pooledShorts(pixels);
        int outPos = 0;
        int srcPos = 0;
        switch (transform & 7) {
            case 1: {
                int dst = width * height;
                int src = width * (height - 1);
                int rows = height;
                while (--rows >= 0) {
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src++];
                    }
                    src -= width << 1;
                }
                break;
            }
            case 2: {
                int dst = (height - 1) * width;
                int rows = height;
                while (--rows >= 0) {
                    System.arraycopy(pixels, srcPos, out, dst, width);
                    dst -= width;
                    srcPos += width;
                }
                break;
            }
            case 3: {
                int src = width * height - 1;
                while (src >= 0) {
                    out[outPos++] = pixels[src--];
                }
                break;
            }
            case 4: {
                int dst = width * height;
                int rows = height;
                while (--rows >= 0) {
                    int src = rows;
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src];
                        src += height;
                    }
                }
                break;
            }
            case 5: {
                int dst = width * height;
                int rows = height;
                while (--rows >= 0) {
                    int src = height - 1 - rows;
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src];
                        src += height;
                    }
                }
                break;
            }
            case 6: {
                int dst;
                int column = (dst = width * height) - 1;
                int rows = height;
                while (--rows >= 0) {
                    int src = column--;
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src];
                        src -= height;
                    }
                }
                break;
            }
            case 7: {
                int dst;
                int column = (dst = width * height) - height;
                int rows = height;
                while (--rows >= 0) {
                    int src = column++;
                    int cols = width;
                    while (--cols >= 0) {
                        dst--;
                        out[dst] = pixels[src];
                        src -= height;
                    }
                }
                break;
            }
            default:
                break;
        }
        return out;
    }

    static final short[] pooledShortsAlias(short[] pixels, int width, int height) {
        return pooledShorts(pixels);
    }

    SpriteFont() {
    }
}
