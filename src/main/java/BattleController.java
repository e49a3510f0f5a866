import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class BattleController {

    GameThread host = null;
    GameScreen state = null;
    KeyState input = null;

    int[] actionTypes;
    int[] actionUnits;
    int[] actionTargets;
    int[] actionValues;
    boolean canEscape;

    public BattleController(GameThread host, GameScreen state, KeyState input) {
        this.host = host;
        this.state = state;
        this.input = input;
    }

    public void startTurn(int[] types, int[] units, int[] targets, int[] values) {
        startTurnWithEscape(types, units, targets, values, true);
    }

    public void startTurnWithEscape(int[] types, int[] units, int[] targets, int[] values, boolean canEscape) {
        this.actionTypes = types;
        this.actionUnits = units;
        this.actionTargets = targets;
        this.actionValues = values;
        this.canEscape = canEscape;
        new ResourceLoader(this.state).loadTips();
        this.state.roundTicks = 0;
        this.state.phase = 1;
        this.state.pendingDialog = null;
    }

    public void prepareBattle() {
        this.state.turnCount = 0;
        ResourceLoader loader = new ResourceLoader(this.state);
        if(this.state.currentWindow == 7 || this.state.currentWindow == 1 || this.state.currentWindow == 3) {
            int animCount = this.state.sprites.resIds.length;
            this.state.loadedFlags = new boolean[animCount];

            for(int i = 0; i < animCount; ++i) {
                if(this.state.sprites.images[i] != null) {
                    this.state.loadedFlags[i] = true;
                } else {
                    this.state.loadedFlags[i] = false;
                }
            }

            int bankSlots = this.state.imageBank.slots.length;
            this.state.savedLoaded = new boolean[bankSlots];

            for(int i = 0; i < bankSlots; ++i) {
                this.state.savedLoaded[i] = this.state.imageBank.slotLoaded[i];
                this.state.imageBank.slotLoaded[i] = false;
            }
        }

        this.state.battleRunning = true;
        this.state.battleFailed = false;
        this.state.autoAction = -1;
        boolean hasPlayerEntries = false;
        int enemyUnits = 0;
        int playerUnits = 0;
        loader.addIdUnique(this.state.units.commandSprite);
        loader.addIdUnique(this.state.units.commandSelectedSprite);
        loader.addIdUnique(this.state.units.listSprite);
        loader.addIdUnique(this.state.units.listSelectedSprite);
        loader.addIdUnique(this.state.units.backgroundSprite);
        loader.addIdUnique(this.state.units.cursorSprite);
        loader.addIdUnique(this.state.units.hpLabelSprite);
        loader.addIdUnique(this.state.units.mpLabelSprite);
        loader.addIdUnique(this.state.units.digitSprite);
        loader.addIdUnique(this.state.units.victorySprite);
        loader.addIdUnique(this.state.units.defeatSprite);
        loader.addIdUnique(this.state.units.leftKeyIcon);
        loader.addIdUnique(this.state.units.rightKeyIcon);
        int counterSlots = this.state.state.stateA.length;

        for(int i = 0; i < counterSlots; ++i) {
            loader.addIdUnique(this.state.state.stateA[i]);
        }

        this.state.units.escapeAllowed = this.canEscape;
        this.state.messageQueue.removeAllElements();

        for(int i = this.state.units.playerCount; i < this.state.units.unitIds.length; ++i) {
            this.state.units.unitIds[i] = -1;
            this.state.units.protoIds[i] = -1;
            this.state.units.frames[i] = 1;
            this.state.units.waitTicks[i] = 0;
            this.state.units.maxFrames[i] = 3;
            this.state.units.frameIndex[i] = 0;
            this.state.fill(this.state.units.statusTimers[i], 0);
            this.state.fill(this.state.units.statusAmounts[i], 0);
            this.state.fill(this.state.units.stats[i], 0);
            this.state.fill(this.state.units.baseStats[i], 0);
            this.state.units.spawnIds[i] = -1;
            this.state.units.spawnFrames[i] = 1;
            this.state.units.spawnCounts[i] = 1;
            this.state.units.spawnWait[i] = 0;
            this.state.units.spawnMax[i] = 1;
            this.state.units.spawnTicks[i] = 0;
            this.state.units.attackLimit[i] = 0;
            this.state.units.attackCount[i] = 0;
            this.state.units.turnLimit[i] = 0;
            this.state.units.turnsTaken[i] = 0;
        }

        int entryCount = this.actionTypes.length;

        for(int i = 0; i < entryCount; ++i) {
            if(this.actionTargets[i] < 0) {
                this.state.battleRunning = false;
                this.state.battleFailed = true;
                return;
            }

            int proto = this.actionTargets[i];
            loader.addIdShort(this.state.protos.spriteIds[proto]);
            loader.addIdShort(this.state.protos.startIds[proto]);
            loader.addIdShort(this.state.protos.attackIds[proto]);
            loader.addIdShort(this.state.protos.skillIds[proto]);
            loader.addIdShort(this.state.protos.guardIds[proto]);
            loader.addIdShort(this.state.protos.nextIds[proto]);
            loader.addIdShort(this.state.protos.idleIds[proto]);
            loader.addIdShort(this.state.protos.itemIds[proto]);
            loader.addIdShort(this.state.protos.waveIds[proto]);
            loader.addIdShort(this.state.protos.bodyIds[proto]);
            loader.addIdShort(this.state.protos.fxIds[proto]);
            loader.addIdShort(this.state.protos.auraIds[proto]);
            loader.addIdShort(this.state.protos.shadowIds[proto]);
            loader.addIdShort(this.state.protos.portraitIds[proto]);
            Settings settings = null;
            int slot = -1;
            if(this.actionTypes[i] == 0) {
                ++enemyUnits;
                slot = this.actionUnits[i] + this.state.units.playerCount;
                this.state.units.stats[slot][13] = this.actionValues[i];
                this.state.units.baseStats[slot][13] = this.actionValues[i];
                settings = this.state.findProto(this.state.protos.dataIds[proto], this.actionValues[i]);
            } else if(this.actionTypes[i] == 1) {
                hasPlayerEntries = true;
                slot = this.actionUnits[i];
                this.state.units.stats[slot][13] = this.actionValues[i];
                this.state.units.baseStats[slot][13] = this.actionValues[i];
                settings = this.state.findProto(this.state.protos.dataIds[proto], this.actionValues[i]);
            }

            this.state.units.unitIds[slot] = this.actionTargets[i];

            for(int k = 0; k < this.state.attributeNames.length; ++k) {
                if(k != 13) {
                    this.state.units.stats[slot][k] = settings.stats[k];
                    this.state.units.baseStats[slot][k] = settings.stats[k];
                }
            }

            this.state.units.protoIds[slot] = this.state.protos.startIds[proto];
            int[] skillIds = this.state.getAllDrops(this.actionTargets[i], this.state.units.stats[slot][13]);
            int skillCount = skillIds.length;

            for(int k = 0; k < skillCount; ++k) {
                NpcRef skill = this.state.findNpcRecord(skillIds[k]);
                loader.addIdShort(skill.linkTwo);
                loader.addIdShort(skill.linkOne);
                loader.addIdShort(skill.linkThree);
            }
        }

        // without player entries the current party joins the battle
        for(int i = 0; !hasPlayerEntries && i < this.state.units.playerCount; ++i) {
            if(this.state.units.unitIds[i] >= 0) {
                ++playerUnits;
                int proto = this.state.units.unitIds[i];
                loader.addIdShort(this.state.protos.spriteIds[proto]);
                loader.addIdShort(this.state.protos.startIds[proto]);
                loader.addIdShort(this.state.protos.attackIds[proto]);
                loader.addIdShort(this.state.protos.skillIds[proto]);
                loader.addIdShort(this.state.protos.guardIds[proto]);
                loader.addIdShort(this.state.protos.nextIds[proto]);
                loader.addIdShort(this.state.protos.idleIds[proto]);
                loader.addIdShort(this.state.protos.itemIds[proto]);
                loader.addIdShort(this.state.protos.waveIds[proto]);
                loader.addIdShort(this.state.protos.bodyIds[proto]);
                loader.addIdShort(this.state.protos.fxIds[proto]);
                loader.addIdShort(this.state.protos.auraIds[proto]);
                loader.addIdShort(this.state.protos.shadowIds[proto]);
                loader.addIdShort(this.state.protos.portraitIds[proto]);
                this.state.findProto(this.state.protos.dataIds[proto], this.state.units.stats[i][13]);
                this.state.units.unitIds[i] = this.state.protos.unitIds[proto];

                for(int k = 2; k < this.state.attributeNames.length - 2; ++k) {
                    this.state.units.stats[i][k] = this.state.units.baseStats[i][k];
                }

                if(this.state.units.stats[i][0] == 0) {
                    this.state.units.stats[i][0] = 1;
                }

                this.state.units.stats[i][14] = 0;
                this.state.units.protoIds[i] = this.state.protos.startIds[proto];
                this.state.units.frames[i] = 1;
                this.state.fill(this.state.units.statusTimers[i], 0);
                this.state.fill(this.state.units.statusAmounts[i], 0);
                int[] skillIds = this.state.getAllDrops(this.state.units.unitIds[i], this.state.units.stats[i][13]);
                int skillCount = skillIds.length;

                for(int k = 0; k < skillCount; ++k) {
                    NpcRef skill = this.state.findNpcRecord(skillIds[k]);
                    loader.addIdShort(skill.linkTwo);
                    loader.addIdShort(skill.linkOne);
                    loader.addIdShort(skill.linkThree);
                }
            }
        }

        int placed = 0;

        for(int i = 0; i < this.state.units.playerCount; ++i) {
            if(this.state.units.unitIds[i] >= 0) {
                int anim = this.state.units.protoIds[i];
                ++placed;
                this.state.units.rowY[i] = this.state.screenHeight - 80 - this.state.sprites.heights[anim];
                short width = this.state.sprites.widths[anim];
                switch(playerUnits) {
                    case 1:
                        this.state.units.colX[i] = this.state.screenWidth - width >> 1;
                        if(this.state.screenHeight <= 220) {
                            this.state.units.rowY[i] = 71;
                        } else if(this.state.screenHeight <= 300) {
                            this.state.units.rowY[i] = 92;
                        }
                        break;
                    case 2:
                        this.state.units.colX[i] = this.state.screenWidth * placed / 3 - (width >> 1);
                        if(this.state.screenHeight <= 220) {
                            this.state.units.rowY[i] = 71;
                        } else if(this.state.screenHeight <= 300) {
                            this.state.units.rowY[i] = 92;
                        }
                        break;
                    case 3:
                        this.state.units.colX[i] = this.state.screenWidth * placed / 4 - (width >> 1);
                        if(this.state.screenHeight <= 220) {
                            this.state.units.rowY[i] = 71;
                        } else if(this.state.screenHeight <= 300) {
                            this.state.units.rowY[i] = i == 1?92:98;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        int leadAnim = this.state.units.protoIds[0];
        short leadWidth = this.state.sprites.widths[leadAnim];
        int topRow = this.state.screenHeight >> 4;
        int baseRow = this.state.screenHeight >> 6;
        if(leadWidth < this.state.screenHeight >> 2) {
            topRow = this.state.screenHeight >> 3;
            baseRow = this.state.screenHeight >> 3;
        }

        int column = 0;

        for(int i = this.state.units.playerCount; i < this.state.units.unitIds.length; ++i) {
            if(this.state.units.unitIds[i] >= 0) {
                switch(enemyUnits) {
                    case 1:
                        this.state.units.colX[i] = this.state.screenWidth - this.state.sprites.widths[leadAnim] >> 1;
                        if(this.state.screenHeight <= 220) {
                            this.state.units.rowY[i] = -14;
                        } else if(this.state.screenHeight <= 300) {
                            this.state.units.rowY[i] = -4;
                        } else {
                            this.state.units.rowY[i] = topRow;
                        }
                        break;
                    case 2: {
                        int gap = this.state.screenWidth >> 2;
                        this.state.units.colX[i] = (this.state.screenWidth - (leadWidth + gap) >> 1) + gap * column;
                        if(this.state.screenHeight <= 220) {
                            this.state.units.rowY[i] = -14;
                        } else if(this.state.screenHeight <= 300) {
                            this.state.units.rowY[i] = -4;
                        } else {
                            this.state.units.rowY[i] = topRow;
                        }
                        break;
                    }
                    case 3: {
                        int gap = this.state.screenWidth * 18 / 100;
                        this.state.units.colX[i] = (this.state.screenWidth - (leadWidth + (gap << 1)) >> 1) + gap * column;
                        if(this.state.screenHeight <= 220) {
                            this.state.units.rowY[i] = -15;
                        } else if(this.state.screenHeight <= 300) {
                            this.state.units.rowY[i] = column == 1?-4:-13;
                        } else {
                            this.state.units.rowY[i] = baseRow + column % 2 * 25;
                        }
                        break;
                    }
                    case 4: {
                        int gap = 50;
                        int span = leadWidth + gap;
                        int margin = this.state.screenWidth - span >> 1;
                        this.state.units.colX[i] = this.state.screenWidth - span - margin >> 1;
                        if(column % 2 == 1) {
                            this.state.units.colX[i] = this.state.units.colX[i - 1] + (margin >> 1);
                        } else if(column == 2) {
                            this.state.units.colX[i] = this.state.units.colX[i - 1] + gap;
                        }

                        if(this.state.screenHeight <= 220) {
                            if(column != 1 && column != 3) {
                                this.state.units.rowY[i] = -25;
                            } else {
                                this.state.units.rowY[i] = -1;
                            }
                        } else if(this.state.screenHeight <= 300) {
                            if(column != 0 && column != 3) {
                                this.state.units.rowY[i] = -19;
                            } else {
                                this.state.units.rowY[i] = 6;
                            }
                        } else {
                            this.state.units.rowY[i] = baseRow + Math.min(1, column % 3) * 25;
                        }
                        break;
                    }
                    case 5: {
                        int gap = 30;
                        this.state.units.colX[i] = (this.state.screenWidth - (leadWidth + (gap << 2)) >> 1) + gap * column;
                        if(this.state.screenHeight <= 220) {
                            if(column != 1 && column != 3) {
                                this.state.units.rowY[i] = -1;
                            } else {
                                this.state.units.rowY[i] = -25;
                            }
                        } else if(this.state.screenHeight <= 300) {
                            if(column != 1 && column != 3) {
                                this.state.units.rowY[i] = 6;
                            } else {
                                this.state.units.rowY[i] = -19;
                            }
                        } else {
                            this.state.units.rowY[i] = baseRow + Math.min(1, column % 2) * 25;
                        }
                        break;
                    }
                    default:
                        break;
                }

                ++column;
            }
        }

        loader.loadAllOrzDetails();
        loader.loadPicImages();
    }

    // key codes used: 12 and 18 confirm, 13 cancels, 14/15 step a list back/forward, 16/17 step sideways
    public final void update() {
        int busy = this.tickUnits();
        switch(this.state.phase) {
            case 1:
                this.state.commandMenuX = -this.state.screenWidth;
                if(this.state.roundTicks == 0) {
                    this.state.sound.release();
                    this.state.selectedTarget = 0;
                    this.state.actorIndex = -1;

                    for(int i = 0; i < this.state.units.playerCount; ++i) {
                        if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] > 0) {
                            this.state.actorIndex = i;
                            break;
                        }
                    }

                    if(this.state.actorIndex == -1) {
                        this.endBattle(true);
                        return;
                    }

                    this.prepareBattle();
                } else if(this.state.roundTicks >= 9) {
                    if(this.state.currentWindow == 2 || this.state.currentWindow == 3) {
                        System.gc();
                    }

                    this.state.songName = "buluomi.mid";
                    this.state.sound.play(this.state.songName);
                    this.state.phase = 2;
                    this.state.roundTicks = 0;
                }

                ++this.state.roundTicks;
                break;
            case 2:
                // command menu
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 14)) {
                    if(this.state.menuChoice == 0) {
                        this.state.menuChoice = this.state.menuCount;
                    } else {
                        --this.state.menuChoice;
                    }
                } else if(this.input.isActive((byte) 15)) {
                    if(this.state.menuChoice == this.state.menuCount) {
                        this.state.menuChoice = 0;
                    } else {
                        ++this.state.menuChoice;
                    }
                } else if(this.input.isActive((byte) 17) || this.input.isActive((byte) 18) || this.input.isActive((byte) 12)) {
                    this.state.units.defended[this.state.actorIndex] = false;
                    switch(this.state.menuChoice) {
                        case 1: {
                            int unitId = this.state.units.unitIds[this.state.actorIndex];
                            Settings settings = this.state.findProto(this.state.protos.dataIds[unitId], this.state.units.stats[this.state.actorIndex][13]);
                            this.state.units.pendingProto = settings;
                            this.state.units.pendingSkillIds = this.state.getAllDrops(unitId, this.state.units.stats[this.state.actorIndex][13]);
                            this.state.skillMax = this.state.units.pendingSkillIds.length - 1;
                            if(this.state.units.targetIndex[this.state.actorIndex] >= 0) {
                                this.state.skillIndex = this.state.units.targetIndex[this.state.actorIndex];
                            }

                            this.state.skillIndex = Math.min(this.state.skillMax, this.state.skillIndex);
                            if(this.state.skillMax >= 0) {
                                if(this.state.skillIndex < 0) {
                                    this.state.skillIndex = 0;
                                }

                                this.state.phase = 3;
                                this.state.roundTicks = 0;
                                break;
                            }

                            this.state.showMessage("没有任何技能");
                            break;
                        }
                        case 2:
                            this.state.itemMax = this.state.listItemsByType(1).length - 1;
                            if(this.state.itemMax >= 0) {
                                this.state.itemIndex = Math.min(this.state.itemMax, this.state.itemIndex);
                                if(this.state.itemIndex < 0) {
                                    this.state.itemIndex = 0;
                                }

                                this.state.phase = 4;
                                this.state.roundTicks = 0;
                                this.state.waitTicks = 0;
                                break;
                            }

                            this.state.showMessage("没有任何道具");
                            break;
                        case 3: {
                            this.state.units.defended[this.state.actorIndex] = true;
                            int unitId = this.state.units.unitIds[this.state.actorIndex];
                            this.state.showMessage((new StringBuffer()).append(this.state.protos.names[unitId]).append("防御").toString());
                            this.state.waitTicks = 0;
                            this.state.phase = 6;
                            this.state.roundTicks = 0;
                            break;
                        }
                        case 4:
                            this.state.roundTicks = 0;
                            this.state.setTargets((int[]) null);
                            break;
                        case 5: {
                            int fleeChance = 0;

                            for(int i = this.state.units.playerCount; i < this.state.units.unitIds.length; ++i) {
                                if(this.state.units.unitIds[i] >= 0) {
                                    fleeChance += 20;
                                }
                            }

                            if(this.state.units.escapeAllowed) {
                                if(this.state.chance(fleeChance, 100)) {
                                    this.state.showMessage("逃跑失败");
                                    this.state.phase = 6;
                                    this.state.roundTicks = 0;
                                    this.state.waitTicks = 0;
                                    break;
                                }

                                this.endBattle(true);
                                break;
                            }

                            this.state.showMessage("无法逃跑");
                            break;
                        }
                        default:
                            if(this.state.selectedTarget < this.state.units.playerCount || this.state.units.playerCount >= this.state.units.unitIds.length || this.state.units.stats[this.state.selectedTarget][0] <= 0) {
                                for(int i = this.state.units.playerCount; i < this.state.units.unitIds.length; ++i) {
                                    if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] > 0) {
                                        this.state.selectedTarget = i;
                                        break;
                                    }
                                }
                            }

                            this.state.phase = 5;
                            this.state.roundTicks = 0;
                            break;
                    }
                }

                this.input.releaseHeld();
                break;
            case 3:
                // skill list
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 14)) {
                    if(this.state.skillIndex == 0) {
                        this.state.skillIndex = this.state.skillMax;
                    } else {
                        --this.state.skillIndex;
                    }
                } else if(this.input.isActive((byte) 15)) {
                    if(this.state.skillIndex == this.state.skillMax) {
                        this.state.skillIndex = 0;
                    } else {
                        ++this.state.skillIndex;
                    }
                } else if(this.input.isActive((byte) 16) || this.input.isActive((byte) 13)) {
                    this.state.phase = 2;
                    this.state.roundTicks = 0;
                } else if(this.input.isActive((byte) 18) || this.input.isActive((byte) 12)) {
                    this.state.units.targetIndex[this.state.actorIndex] = this.state.skillIndex;
                    int unitId = this.state.units.unitIds[this.state.actorIndex];
                    this.state.findProto(this.state.protos.dataIds[unitId], this.state.units.stats[this.state.actorIndex][13]);
                    this.state.pendingIndex = this.state.skillIndex;
                    int[] skillIds = this.state.units.pendingSkillIds;
                    NpcRef skill = this.state.findNpcRecord(skillIds[this.state.pendingIndex]);
                    this.state.pendingId = skill.nextIndex;
                    int hpCost = this.state.evalExpression(this.state.replaceTokens(skill.costsA[0], this.state.actorIndex));
                    int mpCost = this.state.evalExpression(this.state.replaceTokens(skill.costsA[1], this.state.actorIndex));
                    if(this.state.units.stats[this.state.actorIndex][1] + mpCost >= 0 && this.state.units.stats[this.state.actorIndex][0] + hpCost >= 0) {
                        if(skill.targetType == 1) {
                            int first = 0;
                            if(skill.rangeMode == 0) {
                                first = 0;
                            } else if(skill.rangeMode == 1) {
                                first = this.state.units.playerCount;
                            }

                            this.state.selectedTarget = first;
                            int actorUnit = this.state.units.unitIds[this.state.actorIndex];
                            this.state.findProto(this.state.protos.dataIds[actorUnit], this.state.units.stats[this.state.actorIndex][13]);
                            this.state.units.attackCount[this.state.actorIndex] = 0;
                            this.state.units.attackLimit[this.state.actorIndex] = 1;
                            if(skill.persistent) {
                                this.state.units.attackLimit[this.state.actorIndex] = skill.stackLimit;
                            }

                            this.state.phase = 6;
                            this.state.roundTicks = 0;
                        } else {
                            int from = 0;
                            int to = 0;
                            if(skill.rangeMode == 0) {
                                from = 0;
                                to = this.state.units.playerCount;
                            } else if(skill.rangeMode == 1) {
                                from = this.state.units.playerCount;
                                to = this.state.units.unitIds.length;
                            }

                            if(this.state.selectedTarget < from || this.state.selectedTarget >= to || this.state.units.unitIds[this.state.selectedTarget] < 0 || this.state.units.stats[this.state.selectedTarget][0] <= 0) {
                                for(int i = from; i < to; ++i) {
                                    if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] > 0) {
                                        this.state.selectedTarget = i;
                                        break;
                                    }
                                }
                            }

                            this.state.phase = 5;
                            this.state.roundTicks = 0;
                        }
                    } else {
                        if(this.state.units.stats[this.state.actorIndex][1] + mpCost < 0) {
                            this.state.showMessage((new StringBuffer()).append(this.state.protos.names[unitId]).append(this.state.mpName).append("不足").toString());
                        }

                        if(this.state.units.stats[this.state.actorIndex][0] + hpCost < 0) {
                            this.state.showMessage((new StringBuffer()).append(this.state.protos.names[unitId]).append(this.state.hpName).append("不足").toString());
                        }
                    }
                }

                this.input.releaseHeld();
                break;
            case 4:
                // item list
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 14)) {
                    if(this.state.itemIndex == 0) {
                        this.state.itemIndex = this.state.itemMax;
                    } else {
                        --this.state.itemIndex;
                    }
                } else if(this.input.isActive((byte) 15)) {
                    if(this.state.itemIndex == this.state.itemMax) {
                        this.state.itemIndex = 0;
                    } else {
                        ++this.state.itemIndex;
                    }
                } else if(this.input.isActive((byte) 16) || this.input.isActive((byte) 13)) {
                    this.state.phase = 2;
                    this.state.roundTicks = 0;
                } else if(this.input.isActive((byte) 17) || this.input.isActive((byte) 18) || this.input.isActive((byte) 12)) {
                    int itemId = this.state.listItemsByType(1)[this.state.itemIndex];
                    // a reviving item is useless while nobody is down
                    boolean nobodyDown = false;
                    if(this.state.itemTable.matches(itemId, this.state.itemTable.ownerId)) {
                        nobodyDown = true;

                        for(int i = 0; i < this.state.units.playerCount; ++i) {
                            if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] <= 0) {
                                nobodyDown = false;
                                break;
                            }
                        }
                    }

                    if(this.state.itemTable.levels[itemId] > this.state.units.stats[this.state.actorIndex][13]) {
                        this.state.showMessage("等级不足");
                    } else if(nobodyDown) {
                        this.state.showMessage("无法使用");
                    } else if(this.state.itemTable.kinds[itemId] == 1) {
                        this.performAction(this.state.actorIndex, 0, itemId);
                        this.state.phase = 6;
                        this.state.roundTicks = 0;
                    } else {
                        if(this.state.selectedTarget < 0 || this.state.selectedTarget >= this.state.units.playerCount) {
                            this.state.selectedTarget = 0;
                        }

                        if(this.state.itemTable.matches(itemId, this.state.itemTable.ownerId)) {
                            for(int i = 0; i < this.state.units.playerCount; ++i) {
                                if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] <= 0) {
                                    this.state.selectedTarget = i;
                                    break;
                                }
                            }
                        } else if(this.state.units.unitIds[this.state.selectedTarget] < 0 || this.state.units.stats[this.state.selectedTarget][0] <= 0) {
                            for(int i = 0; i < this.state.units.playerCount; ++i) {
                                if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] > 0) {
                                    this.state.selectedTarget = i;
                                    break;
                                }
                            }
                        }

                        this.state.phase = 5;
                        this.state.roundTicks = 0;
                    }
                }

                this.input.releaseHeld();
                break;
            case 5: {
                // target selection
                ++this.state.roundTicks;
                int itemId = -1;
                if(this.state.menuChoice == 2) {
                    itemId = this.state.listItemsByType(1)[this.state.itemIndex];
                }

                if(this.input.isActive((byte) 16)) {
                    int start = this.state.selectedTarget;

                    do {
                        if(this.state.selectedTarget == this.state.units.playerCount) {
                            this.state.selectedTarget = this.state.units.playerCount + this.state.units.extraCount - 1;
                        } else if(this.state.selectedTarget == 0) {
                            this.state.selectedTarget = this.state.units.playerCount - 1;
                        } else {
                            --this.state.selectedTarget;
                        }
                    } while(start != this.state.selectedTarget && (this.state.units.unitIds[this.state.selectedTarget] < 0 || (itemId < 0 || !this.state.itemTable.matches(itemId, this.state.itemTable.ownerId)) && this.state.units.stats[this.state.selectedTarget][0] <= 0 || itemId >= 0 && this.state.itemTable.matches(itemId, this.state.itemTable.ownerId) && this.state.units.stats[this.state.selectedTarget][0] > 0));
                    break;
                }

                if(this.input.isActive((byte) 17)) {
                    int start = this.state.selectedTarget;

                    do {
                        if(this.state.selectedTarget == this.state.units.playerCount + this.state.units.extraCount - 1) {
                            this.state.selectedTarget = this.state.units.playerCount;
                        } else if(this.state.selectedTarget == this.state.units.playerCount - 1) {
                            this.state.selectedTarget = 0;
                        } else {
                            ++this.state.selectedTarget;
                        }
                    } while(start != this.state.selectedTarget && (this.state.units.unitIds[this.state.selectedTarget] < 0 || (itemId < 0 || !this.state.itemTable.matches(itemId, this.state.itemTable.ownerId)) && this.state.units.stats[this.state.selectedTarget][0] <= 0 || itemId >= 0 && this.state.itemTable.matches(itemId, this.state.itemTable.ownerId) && this.state.units.stats[this.state.selectedTarget][0] > 0));
                    break;
                }

                if(this.input.isActive((byte) 13)) {
                    switch(this.state.menuChoice) {
                        case 1:
                            this.state.phase = 3;
                            this.state.roundTicks = 0;
                            break;
                        case 2:
                            this.state.phase = 4;
                            this.state.roundTicks = 0;
                            break;
                        default:
                            this.state.phase = 2;
                            this.state.roundTicks = 0;
                            break;
                    }
                    break;
                }

                if(!this.input.isActive((byte) 18) && !this.input.isActive((byte) 12)) {
                    break;
                }

                switch(this.state.menuChoice) {
                    case 1: {
                        NpcRef skill = this.state.findNpcRecord(this.state.pendingId);
                        this.state.units.attackCount[this.state.actorIndex] = 0;
                        this.state.units.attackLimit[this.state.actorIndex] = 1;
                        if(skill.persistent) {
                            this.state.units.attackLimit[this.state.actorIndex] = skill.stackLimit;
                        }

                        this.state.phase = 6;
                        this.state.roundTicks = 0;
                        break;
                    }
                    case 2: {
                        int usedItem = this.state.listItemsByType(1)[this.state.itemIndex];
                        this.performAction(this.state.actorIndex, this.state.selectedTarget, usedItem);
                        this.state.phase = 6;
                        this.state.roundTicks = 0;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5:
                        break;
                    default:
                        this.state.units.turnsTaken[this.state.actorIndex] = 0;
                        this.state.units.turnLimit[this.state.actorIndex] = 1;
                        this.state.phase = 6;
                        this.state.roundTicks = 0;
                        break;
                }
                break;
            }
            case 6:
                // animations done: next actor or end of battle
                ++this.state.roundTicks;
                if(busy == 0) {
                    int last = this.state.units.unitIds.length - 1;

                    // poison ticks once a round, after the last enemy has acted
                    while(last >= this.state.units.playerCount) {
                        if(this.state.units.unitIds[last] < 0) {
                            --last;
                            continue;
                        }

                        if(this.state.actorIndex == last) {
                            for(int i = 0; i < this.state.units.unitIds.length; ++i) {
                                if(this.state.units.statusTimers[i][0] != 0 && this.state.units.stats[i][0] > 0) {
                                    this.state.units.stats[i][0] = this.state.units.stats[i][0] - this.state.units.statusAmounts[i][0];
                                    this.state.units.stats[i][0] = Math.max(0, this.state.units.stats[i][0]);
                                    this.state.showFloatText(i, (new StringBuffer()).append("(毒)").append(this.state.units.statusAmounts[i][0]).toString());
                                }
                            }
                        }
                        break;
                    }

                    boolean playersDown = true;

                    for(int i = 0; i < this.state.units.playerCount; ++i) {
                        if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] > 0) {
                            playersDown = false;
                        }
                    }

                    boolean enemiesDown = true;

                    for(int i = this.state.units.playerCount; i < this.state.units.unitIds.length; ++i) {
                        if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] > 0) {
                            enemiesDown = false;
                        }
                    }

                    if(!playersDown && !enemiesDown) {
                        this.state.autoAction = -1;
                        int next = this.state.actorIndex + 1;
                        int tries = 0;

                        while(tries < this.state.units.unitIds.length) {
                            if(next >= this.state.units.unitIds.length) {
                                next = 0;

                                for(int g = 0; g < this.state.units.statusGroups.length; ++g) {
                                    for(int k = 0; k < this.state.units.statusGroups[g].length; ++k) {
                                        if(this.state.units.statusTimers[g][k] > 0) {
                                            --this.state.units.statusTimers[g][k];
                                        }

                                        if(this.state.units.statusTimers[g][k] == 0) {
                                            this.state.units.statusTimers[g][k] = 0;
                                            this.state.units.statusAmounts[g][k] = 0;
                                        }
                                    }
                                }
                            } else if(this.state.units.unitIds[next] < 0) {
                                ++tries;
                                ++next;
                                continue;
                            }

                            if(this.state.units.stats[next][0] > 0) {
                                this.state.actorIndex = next;
                                break;
                            }

                            ++tries;
                            ++next;
                        }

                        if(this.state.actorIndex < this.state.units.playerCount) {
                            this.state.phase = 2;
                        } else {
                            this.state.phase = 7;
                        }

                        this.state.roundTicks = 0;
                    } else {
                        this.state.actorIndex = 0;
                        this.state.roundTicks = 0;
                        boolean won = true;
                        if(playersDown) {
                            won = false;
                        }

                        if(this.state.messageQueue.size() == 0) {
                            if(this.state.retryFlag == 1) {
                                boolean giveUp = false;
                                if(this.input.isActive((byte) 12)) {
                                    this.state.needCount = 1;
                                    if(this.state.sendPaymentSms(this.state.paymentCode, "11", 1)) {
                                        this.state.releaseItem(this.state.itemTable.tokenItem, 1);

                                        for(int i = 0; i < this.state.units.playerCount; ++i) {
                                            if(this.state.units.unitIds[i] >= 0) {
                                                for(int k = 0; k < this.state.units.statusGroups[i].length; ++k) {
                                                    this.state.units.statusTimers[i][k] = 0;
                                                    this.state.units.statusAmounts[i][k] = 0;
                                                    this.state.units.stats[i][0] = this.state.units.baseStats[i][0];
                                                    this.state.units.stats[i][1] = this.state.units.baseStats[i][1];
                                                }

                                                this.state.units.frameIndex[i] = 0;
                                                int unitId = this.state.units.unitIds[i];
                                                this.state.units.protoIds[i] = this.state.protos.startIds[unitId];
                                                this.state.units.frames[i] = 1;
                                            }
                                        }

                                        this.state.retryFlag = 0;
                                        this.state.actorIndex = 0;

                                        for(int i = 0; i < this.state.units.playerCount; ++i) {
                                            if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] > 0) {
                                                this.state.actorIndex = i;
                                                break;
                                            }
                                        }

                                        this.state.phase = 2;
                                        this.state.roundTicks = 0;
                                    } else {
                                        giveUp = true;
                                    }
                                } else if(this.input.isActive((byte) 13)) {
                                    giveUp = true;
                                }

                                if(giveUp) {
                                    this.state.retryFlag = 0;
                                    this.beginRound(false);
                                }
                                break;
                            }

                            if(playersDown) {
                                this.state.retryFlag = 1;
                                break;
                            }

                            this.beginRound(won);
                        }
                    }
                }
                break;
            case 7: {
                // enemy turn
                ++this.state.roundTicks;
                if(this.state.units.statusTimers[this.state.actorIndex][1] != 0) {
                    this.state.phase = 6;
                    this.state.roundTicks = 0;
                    break;
                }

                int unitId = this.state.units.unitIds[this.state.actorIndex];
                this.state.findProto(this.state.protos.dataIds[unitId], this.state.units.stats[this.state.actorIndex][13]);
                this.state.autoAction = 0;
                if(this.state.protos.flags[unitId] > 0) {
                    if(this.state.randomBelow(10) < 7) {
                        this.state.autoAction = 1;
                    }
                } else if(this.state.randomBelow(10) < 3) {
                    this.state.autoAction = 1;
                }

                int[] skillIds = this.state.getAllDrops(unitId, this.state.units.stats[this.state.actorIndex][13]);
                if(skillIds.length == 0) {
                    this.state.autoAction = 0;
                }

                switch(this.state.autoAction) {
                    case 1: {
                        boolean attackInstead = false;
                        if(skillIds.length == 0) {
                            attackInstead = true;
                        } else {
                            int healChance = 20;
                            if(this.state.protos.flags[unitId] > 0) {
                                healChance = 50;
                            }

                            boolean preferHeal = false;
                            if(this.state.chance(healChance, 100)) {
                                preferHeal = true;
                            }

                            Vector attackSkills = new Vector();
                            Vector healSkills = new Vector();

                            for(int k = 0; k < skillIds.length; ++k) {
                                NpcRef skill = this.state.findNpcRecord(skillIds[k]);
                                if(skill.rangeMode == 0) {
                                    int amount = this.state.evalExpression(this.state.replaceTokens(skill.names[0], this.state.actorIndex));
                                    // keep heal skills sorted by amount
                                    int pos;
                                    for(pos = 0; pos < healSkills.size(); ++pos) {
                                        int otherId = ((Integer) healSkills.elementAt(pos)).intValue();
                                        NpcRef other = this.state.findNpcRecord(otherId);
                                        if(amount < this.state.evalExpression(this.state.replaceTokens(other.names[0], this.state.actorIndex))) {
                                            break;
                                        }
                                    }

                                    healSkills.insertElementAt(new Integer(skill.nextIndex), pos);
                                } else {
                                    attackSkills.addElement(new Integer(skill.nextIndex));
                                }
                            }

                            if(preferHeal && healSkills.size() > 0 && this.state.units.stats[this.state.actorIndex][0] < this.state.units.baseStats[this.state.actorIndex][0] - (this.state.units.baseStats[this.state.actorIndex][0] >> 2)) {
                                int step = this.state.units.baseStats[this.state.actorIndex][0] / healSkills.size();
                                int steps = this.state.units.stats[this.state.actorIndex][0] / step;
                                int pick = healSkills.size() - steps - 1;
                                this.state.pendingIndex = Math.max(0, Math.min(healSkills.size() - 1, pick));
                                this.state.pendingId = ((Integer) healSkills.elementAt(this.state.pendingIndex)).intValue();
                            } else if(attackSkills.size() > 0) {
                                this.state.pendingIndex = this.state.randomBelow(attackSkills.size());
                                this.state.pendingId = ((Integer) attackSkills.elementAt(this.state.pendingIndex)).intValue();
                            } else {
                                this.state.pendingIndex = -1;
                                this.state.pendingId = -1;
                                attackInstead = true;
                            }

                            if(this.state.pendingIndex >= 0) {
                                NpcRef skill = this.state.findNpcRecord(this.state.pendingId);
                                this.state.pendingId = skill.nextIndex;
                                int hpCost = this.state.evalExpression(this.state.replaceTokens(skill.costsA[0], this.state.actorIndex));
                                int mpCost = this.state.evalExpression(this.state.replaceTokens(skill.costsA[1], this.state.actorIndex));
                                if(this.state.units.stats[this.state.actorIndex][1] + mpCost >= 0 && this.state.units.stats[this.state.actorIndex][0] + hpCost >= 0) {
                                    if(skill.targetType == 1) {
                                        int first = 0;
                                        if(skill.rangeMode == 0) {
                                            first = this.state.units.playerCount;
                                        } else if(skill.rangeMode == 1) {
                                            first = 0;
                                        }

                                        this.state.selectedTarget = first;
                                        this.state.units.attackCount[this.state.actorIndex] = 0;
                                        this.state.units.attackLimit[this.state.actorIndex] = 1;
                                        if(skill.persistent) {
                                            this.state.units.attackLimit[this.state.actorIndex] = skill.stackLimit;
                                        }

                                        this.state.phase = 6;
                                        this.state.roundTicks = 0;
                                    } else if(skill.rangeMode == 0) {
                                        this.state.selectedTarget = this.state.actorIndex;
                                    } else if(skill.rangeMode == 1) {
                                        int from = 0;
                                        int to = this.state.units.playerCount;
                                        if(this.state.selectedTarget < from || this.state.selectedTarget >= to || this.state.units.unitIds[this.state.selectedTarget] < 0 || this.state.units.stats[this.state.selectedTarget][0] <= 0) {
                                            for(int i = from; i < to; ++i) {
                                                if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] > 0) {
                                                    this.state.selectedTarget = i;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    this.state.units.attackCount[this.state.actorIndex] = 0;
                                    this.state.units.attackLimit[this.state.actorIndex] = 1;
                                    if(skill.persistent) {
                                        this.state.units.attackLimit[this.state.actorIndex] = skill.stackLimit;
                                    }
                                } else {
                                    attackInstead = true;
                                }
                            }
                        }

                        if(attackInstead) {
                            int pick = this.state.randomBelow(this.state.getRandomBound()) % this.state.units.playerCount;
                            int seen = 0;

                            for(int i = 0; i < this.state.units.playerCount; ++i) {
                                if(this.state.units.stats[i][0] > 0) {
                                    if(pick == seen) {
                                        this.state.selectedTarget = i;
                                        break;
                                    }

                                    ++seen;
                                }

                                if(i == this.state.units.playerCount - 1) {
                                    i = -1;
                                }
                            }

                            this.state.units.turnsTaken[this.state.actorIndex] = 0;
                            this.state.units.turnLimit[this.state.actorIndex] = 1;
                        }

                        this.state.phase = 6;
                        this.state.roundTicks = 0;
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        break;
                    default: {
                        int pick = this.state.randomBelow(this.state.getRandomBound()) % this.state.units.playerCount;
                        int seen = 0;

                        for(int i = 0; i < this.state.units.playerCount; ++i) {
                            if(this.state.units.stats[i][0] > 0) {
                                if(pick == seen) {
                                    this.state.selectedTarget = i;
                                    break;
                                }

                                ++seen;
                            }

                            if(i == this.state.units.playerCount - 1) {
                                i = -1;
                            }
                        }

                        this.state.units.turnsTaken[this.state.actorIndex] = 0;
                        this.state.units.turnLimit[this.state.actorIndex] = 1;
                        this.state.phase = 6;
                        this.state.roundTicks = 0;
                        break;
                    }
                }
                break;
            }
            case 8:
                // result screen
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 18) || this.input.isActive((byte) 12) || this.input.isActive((byte) 13)) {
                    if(this.state.rewardItemCursor < this.state.logLines.size()) {
                        this.state.rewardItemCursor += this.state.rewardItemsPerPage;
                    } else if(this.state.scrollTarget < this.state.advanceCount) {
                        this.state.scrollTarget = this.state.advanceCount;
                    } else {
                        this.state.rewardItemCursor = 0;
                        this.state.scrollTarget = 0;
                        this.state.advanceCount = 0;
                        this.state.rewardPanelX = -(this.state.screenWidth << 1);

                        for(int i = 0; i < this.state.units.playerCount; ++i) {
                            if(this.state.units.unitIds[i] >= 0) {
                                this.state.units.stats[i][14] = 0;
                                this.state.units.baseStats[i][13] = this.state.units.stats[i][13];
                            }
                        }

                        this.endBattle(this.state.roundResult);
                    }
                }
                break;
            case 9:
                // shop menu
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 14)) {
                    this.state.holdTicks = 0;
                    if(this.state.cursorPos == 0) {
                        this.state.cursorPos = this.state.menuLimit;
                    } else {
                        --this.state.cursorPos;
                    }
                } else if(this.input.isActive((byte) 15)) {
                    this.state.holdTicks = 0;
                    if(this.state.cursorPos == this.state.menuLimit) {
                        this.state.cursorPos = 0;
                    } else {
                        ++this.state.cursorPos;
                    }
                } else if(this.input.isActive((byte) 16)) {
                    this.state.holdTicks = 0;
                    if(this.state.tab > 0) {
                        --this.state.tab;
                        this.state.cursorPos = 0;
                    }

                    if(this.state.tabMax == 0 || this.state.tab == 2) {
                        this.state.menuLimit = this.state.getIdList().length - 1;
                    } else if(this.state.tab == 0) {
                        this.state.menuLimit = this.state.getBaseIds().length - 1;
                    } else if(this.state.tab == 1) {
                        this.state.menuLimit = this.state.getIds().length - 1;
                    }
                } else if(this.input.isActive((byte) 17)) {
                    this.state.holdTicks = 0;
                    if(this.state.tab < this.state.tabMax) {
                        ++this.state.tab;
                        this.state.cursorPos = 0;
                    }

                    if(this.state.tabMax == 0 || this.state.tab == 2) {
                        this.state.menuLimit = this.state.getIdList().length - 1;
                    } else if(this.state.tab == 0) {
                        this.state.menuLimit = this.state.getBaseIds().length - 1;
                    } else if(this.state.tab == 1) {
                        this.state.menuLimit = this.state.getIds().length - 1;
                    }
                } else if(this.input.isActive((byte) 13)) {
                    this.state.roundTicks = 0;
                    this.state.phase = 2;
                } else if(this.input.isActive((byte) 18) || this.input.isActive((byte) 12)) {
                    if(this.state.tab < this.state.tabMax && this.state.tab == 0) {
                        this.state.roundTicks = 0;
                        this.state.phase = 10;
                        this.state.currentCount = 0;
                        this.state.needCount = 1;
                        int itemId = -1;
                        if(this.state.paymentMode) {
                            if(this.state.cursorPos == 2) {
                                itemId = this.state.findItemByName("4倍经验");
                                if(this.state.getItemCount(itemId) > 0) {
                                    this.state.phase = 13;
                                } else {
                                    this.state.phase = 10;
                                }
                            } else if(this.state.cursorPos == 4) {
                                itemId = this.state.findItemByName("黄金飞龙");
                                if(this.state.getItemCount(itemId) > 0) {
                                    this.state.phase = 13;
                                } else {
                                    this.state.phase = 10;
                                }
                            } else if(this.state.cursorPos == 7) {
                                itemId = this.state.findItemByName("采集精灵");
                                if(this.state.getItemCount(itemId) > 0) {
                                    this.state.phase = 13;
                                } else {
                                    this.state.phase = 10;
                                }
                            } else if(this.state.cursorPos == 9) {
                                itemId = this.state.findItemByName("无敌作弊组合");
                                if(this.state.getItemCount(itemId) > 0) {
                                    this.state.phase = 13;
                                } else {
                                    this.state.phase = 10;
                                }
                            } else if(this.state.cursorPos == 6) {
                                boolean canLevel = false;
                                itemId = this.state.findItemByName("立刻升10级");
                                if(this.state.getItemCount(itemId) == 0) {
                                    for(int i = 0; i < this.state.units.playerCount; ++i) {
                                        if(this.state.units.unitIds[i] >= 0) {
                                            int unitId = this.state.units.unitIds[i];
                                            Settings settings = this.state.findProto(this.state.protos.dataIds[unitId], this.state.units.stats[i][13]);
                                            if(this.state.units.stats[i][13] < settings.levels) {
                                                canLevel = true;
                                            }

                                            if(canLevel) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                if(canLevel) {
                                    this.state.phase = 10;
                                } else {
                                    this.state.phase = 13;
                                }
                            } else {
                                this.state.phase = 10;
                            }
                        } else {
                            if(this.state.cursorPos == 0 && this.state.getItemCount(this.state.findItemByName("快乐大礼包")) > 0 || this.state.cursorPos == 1 && this.state.getItemCount(this.state.findItemByName("《碎碎神功》")) > 0 || this.state.cursorPos == 2 && this.state.getItemCount(this.state.findItemByName("大雕的牌照")) > 0 || this.state.cursorPos == 3 && this.state.getItemCount(this.state.findItemByName("船夫的旧船票")) > 0 || this.state.cursorPos == 4 && this.state.getItemCount(this.state.findItemByName("《易筋经》")) > 0 || this.state.cursorPos == 5 && this.state.getItemCount(this.state.findItemByName("经验双倍")) > 0) {
                                int ownedId = this.state.getBaseIds()[this.state.cursorPos];
                                this.state.phase = 13;
                            } else {
                                this.state.phase = 10;
                            }

                            itemId = this.state.getBaseIds()[this.state.cursorPos];
                        }

                        if(this.state.phase == 10) {
                            this.state.currentCount = this.state.loadFlags(this.state.cursorPos);
                            if(itemId >= 0) {
                                this.state.needCount = this.state.itemTable.costs[itemId] / this.state.smsPrice;
                            }

                            if(this.state.currentCount > 0 && this.state.currentCount < this.state.needCount && this.state.needCount > 1) {
                                this.state.warned = true;
                            }
                        }
                    } else if(this.state.tab < this.state.tabMax && this.state.tab == 1) {
                        int itemId = this.state.getIds()[this.state.cursorPos];
                        int tokenId = this.state.itemTable.tokenItem;
                        if(this.state.getItemCount(this.state.itemTable.altItem) > 0) {
                            this.state.roundTicks = 0;
                            this.state.phase = 13;
                        } else if(this.state.getItemCount(tokenId) < this.state.itemTable.costs[itemId]) {
                            this.state.roundTicks = 0;
                            this.state.phase = 11;
                        } else {
                            this.state.roundTicks = 0;
                            this.state.phase = 10;
                        }
                    } else {
                        int itemId = this.state.getIdList()[this.state.cursorPos];
                        if(this.state.getCurrentItemCount() < this.state.itemTable.costs[itemId]) {
                            this.state.roundTicks = 0;
                            this.state.phase = 11;
                        } else {
                            this.state.roundTicks = 0;
                            this.state.phase = 12;
                            if(this.state.itemTable.costs[itemId] <= 0) {
                                this.state.maxMultiple = 999;
                            } else {
                                this.state.maxMultiple = this.state.getCurrentItemCount() / this.state.itemTable.costs[itemId];
                            }

                            this.state.multiple = 1;
                            this.state.totalCost = this.state.multiple * this.state.itemTable.costs[itemId];
                        }
                    }
                }
                break;
            case 10:
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 13)) {
                    this.state.warned = false;
                    this.state.roundTicks = 0;
                    this.state.phase = 9;
                }

                if(this.state.tab < this.state.tabMax) {
                    if(this.state.tab == 0) {
                        if(this.input.isActive((byte) 12)) {
                            int result = this.state.tryDailyReward(this.state.cursorPos);
                            if(result == 1) {
                                this.state.phase = 11;
                                this.state.warned = false;
                            } else if(result == 0) {
                                this.state.warned = false;
                                this.state.phase = 9;
                            }
                        }
                    } else if(this.state.tab == 1) {
                        if(this.input.isActive((byte) 18)) {
                            this.state.useItem(this.state.cursorPos);
                            this.state.phase = 9;
                        } else if(this.input.isActive((byte) 12)) {
                            this.state.useItem(this.state.cursorPos);
                            this.state.phase = 9;
                        }
                    }

                    this.state.roundTicks = 0;
                    break;
                }

                if(!this.input.isActive((byte) 18) && !this.input.isActive((byte) 12)) {
                    break;
                }

                if(this.state.getCurrentItemCount() - this.state.totalCost < 0) {
                    this.state.roundTicks = 0;
                    this.state.phase = 11;
                } else {
                    int itemId = this.state.getIdList()[this.state.cursorPos];
                    this.state.releaseItem(itemId, this.state.multiple);
                    this.state.adjustItem(this.state.getMoneyId(), this.state.totalCost);
                    this.state.totalCost = 0;
                    this.state.multiple = 1;
                    this.state.roundTicks = 0;
                    this.state.phase = 9;
                }
                break;
            case 11:
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 18) || this.input.isActive((byte) 12) || this.input.isActive((byte) 13)) {
                    this.state.roundTicks = 0;
                    this.state.phase = 9;
                }
                break;
            case 12:
                // choose the amount to buy
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 13)) {
                    this.state.roundTicks = 0;
                    this.state.phase = 9;
                    break;
                }

                if(this.input.isActive((byte) 16)) {
                    this.state.qtyFrameA = 1;
                    if(this.state.multiple > 1) {
                        --this.state.multiple;
                    }

                    int itemId = this.state.getIdList()[this.state.cursorPos];
                    this.state.totalCost = this.state.itemTable.costs[itemId] * this.state.multiple;
                } else if(this.input.isActive((byte) 17)) {
                    this.state.qtyFrameB = 1;
                    if(this.state.multiple < this.state.maxMultiple) {
                        ++this.state.multiple;
                    }

                    int itemId = this.state.getIdList()[this.state.cursorPos];
                    this.state.totalCost = this.state.itemTable.costs[itemId] * this.state.multiple;
                } else if(this.input.isActive((byte) 18) || this.input.isActive((byte) 12)) {
                    if(this.state.multiple > 0) {
                        this.state.phase = 10;
                    } else {
                        this.state.phase = 9;
                    }

                    this.state.roundTicks = 0;
                }
                break;
            case 13:
                ++this.state.roundTicks;
                if(this.input.isActive((byte) 18) || this.input.isActive((byte) 12) || this.input.isActive((byte) 13)) {
                    this.state.roundTicks = 0;
                    this.state.phase = 9;
                }
                break;
            default:
                break;
        }

    }

    // advances all animations; returns 0 once everything is idle
    public int tickUnits() {
        int idle = 1;

        for(int i = 0; i < this.state.units.unitIds.length; ++i) {
            if(this.state.units.unitIds[i] >= 0) {
                int unitId = this.state.units.unitIds[i];
                if(unitId >= 0) {
                    int anim = this.state.units.protoIds[i];
                    if(anim >= 0) {
                        if(this.state.units.frames[i] >= this.state.sprites.frameCounts[anim]) {
                            if(this.state.units.protoIds[i] != this.state.protos.nextIds[unitId]) {
                                if(this.state.units.stats[i][0] <= 0) {
                                    if(this.state.units.frameIndex[i] < this.state.units.maxFrames[i]) {
                                        ++this.state.units.frameIndex[i];
                                    } else {
                                        this.state.units.frameIndex[i] = 0;
                                        this.state.units.protoIds[i] = this.state.protos.nextIds[unitId];
                                        this.state.units.frames[i] = 1;
                                    }

                                    idle = 0;
                                } else if(this.state.units.frameIndex[i] < this.state.units.maxFrames[i]) {
                                    ++this.state.units.frameIndex[i];
                                } else {
                                    this.state.units.frameIndex[i] = 0;
                                    this.state.units.protoIds[i] = this.state.protos.startIds[unitId];
                                    this.state.units.frames[i] = 1;
                                }
                            }
                        } else {
                            if(this.state.units.waitTicks[i] > 0) {
                                --this.state.units.waitTicks[i];
                            } else if(this.state.units.frameIndex[i] < this.state.units.maxFrames[i]) {
                                ++this.state.units.frameIndex[i];
                            } else {
                                ++this.state.units.frames[i];
                            }

                            if(this.state.units.protoIds[i] != this.state.protos.startIds[unitId]) {
                                idle = 0;
                            }
                        }
                    }
                }
            }
        }

        for(int i = 0; i < this.state.units.spawnIds.length; ++i) {
            int anim = this.state.units.spawnIds[i];
            if(anim >= 0) {
                if(this.state.units.spawnFrames[i] >= this.state.sprites.frameCounts[anim]) {
                    if(this.state.units.spawnTicks[i] < this.state.units.spawnMax[i]) {
                        idle = 0;
                        ++this.state.units.spawnTicks[i];
                    } else {
                        this.state.units.spawnTicks[i] = 0;
                        ++this.state.units.spawnCounts[i];
                        if(this.state.sprites.loopCounts[anim] != -1 && this.state.units.spawnCounts[i] >= this.state.sprites.loopCounts[anim]) {
                            this.state.units.spawnIds[i] = -1;
                        } else {
                            this.state.units.spawnFrames[i] = 1;
                            idle = 0;
                        }
                    }
                } else {
                    idle = 0;
                    if(this.state.units.spawnWait[i] > 0) {
                        --this.state.units.spawnWait[i];
                    } else if(this.state.units.spawnTicks[i] < this.state.units.spawnMax[i]) {
                        ++this.state.units.spawnTicks[i];
                    } else {
                        this.state.units.spawnTicks[i] = 0;
                        ++this.state.units.spawnFrames[i];
                    }
                }
            }
        }

        if(idle != 0 && this.state.units.turnsTaken[this.state.actorIndex] < this.state.units.turnLimit[this.state.actorIndex]) {
            idle = 0;
            ++this.state.units.turnsTaken[this.state.actorIndex];
            this.launchAttack();
        }

        if(idle != 0 && this.state.attacksThisTurn == 0 && this.state.units.attackCount[this.state.actorIndex] < this.state.units.attackLimit[this.state.actorIndex]) {
            int unitId = this.state.units.unitIds[this.state.actorIndex];
            this.state.findProto(this.state.protos.dataIds[unitId], this.state.units.stats[this.state.actorIndex][13]);
            NpcRef skill = this.state.findNpcRecord(this.state.pendingId);
            if(this.state.units.stats[this.state.actorIndex][0] + this.parseIntOrZero(skill.costsA[0]) < 0) {
                this.state.showMessage((new StringBuffer()).append(this.state.protos.names[unitId]).append(this.state.hpName).append("不足").toString());
                this.state.units.attackCount[this.state.actorIndex] = this.state.units.attackLimit[this.state.actorIndex];
            } else if(this.state.units.stats[this.state.actorIndex][1] + this.parseIntOrZero(skill.costsA[1]) < 0) {
                this.state.showMessage((new StringBuffer()).append(this.state.protos.names[unitId]).append(this.state.mpName).append("不足").toString());
                this.state.units.attackCount[this.state.actorIndex] = this.state.units.attackLimit[this.state.actorIndex];
            } else {
                idle = 0;
                ++this.state.attacksThisTurn;
                ++this.state.units.attackCount[this.state.actorIndex];
                this.applySkillEffects();
            }
        }

        // screen tint fades in while busy and out when idle
        if(this.state.units.tintMode >= 0) {
            int color;
            if(this.state.units.tintMode == 0) {
                color = 0;
            } else {
                color = 16777215;
            }

            if(idle != 0) {
                if(this.state.tintBuffer == null) {
                    this.state.units.tintMode = -1;
                } else {
                    int alpha = this.state.tintBuffer[0] >> 24 & 0xff;
                    if(alpha > 0) {
                        int argb = Math.max(0, alpha - 32) << 24 & ~0xffffff | color;
                        this.state.fill(this.state.tintBuffer, argb);
                    } else {
                        this.state.units.tintMode = -1;
                        this.state.tintBuffer = null;
                    }
                }
            } else if(this.state.tintBuffer == null) {
                this.state.tintBuffer = new int[this.state.screenWidth * this.state.screenHeight];
                this.state.fill(this.state.tintBuffer, color);
            } else {
                int alpha = this.state.tintBuffer[0] >> 24 & 0xff;
                if(alpha < 128) {
                    int argb = Math.min(128, alpha + 32) << 24 & ~0xffffff | color;
                    this.state.fill(this.state.tintBuffer, argb);
                }
            }
        }

        int busy = 1;
        if(idle != 0) {
            busy = 0;
            if(this.state.attacksThisTurn > 0) {
                this.finishAttack();
                if(this.state.units.attackCount[this.state.actorIndex] < this.state.units.attackLimit[this.state.actorIndex]) {
                    busy = 1;
                }
            }

            if(this.state.counterAttacks > 0) {
                this.resolveDodge();
            }

            if(busy == 0 && this.state.waitTicks < this.state.waitLimit) {
                ++this.state.waitTicks;
                busy = 1;
            }
        }

        return busy;
    }

    public void endBattle(boolean survived) {
        this.state.sound.release();
        this.state.phase = 14;
        ((Canvas) this.host.canvas).repaint();
        ((Canvas) this.host.canvas).serviceRepaints();
        this.state.pendingText = null;
        if(survived) {
            this.state.battleRunning = false;
            this.state.battleFailed = true;
            if(this.state.currentWindow == 7 || this.state.currentWindow == 1 || this.state.currentWindow == 3) {
                ResourceLoader loader = new ResourceLoader(this.state);
                int animCount = this.state.loadedFlags.length;

                for(int i = 0; i < animCount; ++i) {
                    if(this.state.loadedFlags[i]) {
                        loader.addIdShort(this.state.sprites.resIds[i]);
                    }
                }

                int bankSlots = this.state.imageBank.slots.length;

                for(int i = 0; i < bankSlots; ++i) {
                    this.state.imageBank.slotLoaded[i] = this.state.savedLoaded[i];
                }

                loader.loadAllOrzDetails();
                loader.loadPicImages();
            }

            for(int i = 0; i < this.state.units.playerCount; ++i) {
                if(this.state.units.unitIds[i] >= 0 && this.state.units.stats[i][0] <= 0) {
                    this.state.units.stats[i][0] = 1;
                }
            }

            this.state.currentState = 300;
            this.state.hud.update();
            this.state.hud.refresh();
            this.state.songName = this.state.mapMusic;
            this.state.sound.play(this.state.mapMusic);
            this.state.savedLoaded = null;
            this.state.loadedFlags = null;
        } else {
            this.state.showFinish = false;
            this.state.resetState();
            this.state.loadLevel();
            this.state.songName = this.state.nextSong;
            this.state.sound.play(this.state.nextSong);
        }

        this.state.lastTime = System.currentTimeMillis();
        this.state.roundTicks = 0;
    }

    // shows the result screen; on a win hands out experience and drops
    public void beginRound(boolean won) {
        this.state.roundResult = won;
        this.state.goldTotal = 0;
        this.state.phase = 8;
        this.state.logLines.removeAllElements();

        for(int i = 0; i < this.state.units.summonQueues.length; ++i) {
            this.state.units.summonQueues[i].removeAllElements();
        }

        if(won) {
            int partySize = 0;

            for(int i = 0; i < this.state.units.playerCount; ++i) {
                if(this.state.units.unitIds[i] >= 0) {
                    this.state.units.stats[i][14] = 0;
                    ++partySize;
                }
            }

            for(int e = this.state.units.playerCount; won && e < this.state.units.unitIds.length; ++e) {
                if(this.state.units.unitIds[e] >= 0) {
                    int exp = this.state.units.stats[e][14] * 3 >> 2;

                    for(int p = 0; p < this.state.units.playerCount; ++p) {
                        if(this.state.units.unitIds[p] >= 0) {
                            // scale by the level difference
                            int bonus = -exp * (this.state.units.stats[p][13] - this.state.units.stats[e][13]) / 10;
                            if(bonus < 0) {
                                bonus = Math.max(-exp * 9 / 10, bonus);
                            } else if(bonus > 0) {
                                bonus = Math.min(exp << 1, bonus);
                            }

                            int gain = Math.max(1, exp + bonus) * this.state.expMultiplier;
                            this.state.units.stats[p][14] += gain;
                            this.state.units.baseStats[p][14] += gain;
                        }
                    }
                }
            }

            boolean leveled = false;
            boolean[] leveledUp = new boolean[this.state.units.playerCount];

            for(int p = 0; p < this.state.units.playerCount; ++p) {
                if(this.state.units.unitIds[p] >= 0) {
                    int unitId = this.state.units.unitIds[p];
                    Settings settings = this.state.findProto(this.state.protos.dataIds[unitId], this.state.units.stats[p][13]);

                    while(this.state.units.baseStats[p][14] >= this.state.units.levelThresholds[this.state.units.stats[p][13] - 1]) {
                        if(this.state.units.stats[p][13] < settings.levels) {
                            leveled = true;
                            leveledUp[p] = true;
                            this.state.units.baseStats[p][14] -= this.state.units.levelThresholds[this.state.units.stats[p][13] - 1];
                            ++this.state.units.stats[p][13];
                            ++this.state.advanceCount;

                            for(int k = 0; k < settings.ids.length; ++k) {
                                NpcRef skill = this.state.findNpcRecord(settings.ids[k]);
                                if(skill.levelReq == this.state.units.stats[p][13]) {
                                    this.state.units.summonQueues[p].addElement(new Integer(skill.nextIndex));
                                }
                            }
                            continue;
                        }

                        this.state.units.baseStats[p][14] = this.state.units.levelThresholds[this.state.units.stats[p][13] - 1];
                        break;
                    }
                }
            }

            if(leveled) {
                this.state.clearNewFlags();

                for(int p = 0; p < this.state.units.playerCount; ++p) {
                    if(leveledUp[p]) {
                        this.state.units.stats[p][0] = this.state.units.baseStats[p][0];
                        this.state.units.stats[p][1] = this.state.units.baseStats[p][1];
                    }
                }
            }

            for(int e = this.state.units.playerCount; e < this.state.units.unitIds.length; ++e) {
                int unitId = this.state.units.unitIds[e];
                if(unitId >= 0) {
                    for(int k = 0; k < this.state.protos.summonCounts[unitId]; ++k) {
                        if(this.state.chance(this.state.protos.summonChances[unitId][k], 1000000)) {
                            int itemId = this.state.protos.summonIds[unitId][k];
                            int amount = this.state.protos.summonOwners[unitId][k];
                            if(itemId != this.state.getMoneyId()) {
                                itemId = this.state.findItemIndex(itemId);
                                if(itemId < 0) {
                                    continue;
                                }

                                boolean merged = false;

                                for(int line = 0; line < this.state.logLines.size(); ++line) {
                                    String entry = (String) this.state.logLines.elementAt(line);
                                    int sep = entry.indexOf(" x ");
                                    String name = entry.substring(0, sep);
                                    int count = this.parseIntOrZero(entry.substring(sep + 3));
                                    if(name.equals(this.state.itemTable.names[itemId].toString())) {
                                        merged = true;
                                        String updated = (new StringBuffer()).append(entry.substring(0, sep + 3)).append(count + amount).toString();
                                        this.state.logLines.setElementAt(updated, line);
                                        break;
                                    }
                                }

                                if(!merged) {
                                    this.state.logLines.addElement((new StringBuffer()).append((Object) this.state.itemTable.names[itemId]).append(" x ").append(amount).toString());
                                }
                            } else {
                                amount *= this.state.goldMultiplier;
                                this.state.goldTotal += amount;
                            }

                            this.state.addItemToBag(itemId, amount, false);
                        }
                    }
                }
            }
        }

        this.state.roundTicks = 0;
    }

    public void performAction(int user, int target, int itemId) {
        boolean applied = false;
        int unitId = this.state.units.unitIds[user];
        short anim = this.state.protos.skillIds[unitId];
        this.state.units.protoIds[user] = anim;
        this.state.units.frames[user] = 1;
        this.state.units.maxFrames[user] = 3;
        this.state.units.frameIndex[user] = 0;
        int end = target + 1;
        this.state.itemTable.applyItem(this.state, itemId);
        if(this.state.itemTable.kinds[itemId] == 1) {
            if(target == 0) {
                end = this.state.units.playerCount;
            } else {
                end = this.state.units.unitIds.length;
            }
        }

        String[] lines = new String[4];

        for(int i = target; i < end; ++i) {
            if(this.state.units.unitIds[i] >= 0) {
                lines[0] = this.state.itemTable.useText;
                lines[1] = this.state.itemTable.useSub;
                lines[2] = this.state.itemTable.useDetail;
                lines[3] = this.state.itemTable.useDesc;
                if(this.state.itemTable.matches(itemId, this.state.itemTable.ownerId) && this.state.units.stats[i][0] <= 0) {
                    this.state.units.frameIndex[i] = 0;
                    int targetUnit = this.state.units.unitIds[i];
                    this.state.units.protoIds[i] = this.state.protos.startIds[targetUnit];
                    this.state.units.frames[i] = 1;
                    lines[3] = this.state.replaceTokens(lines[3], i);
                    this.state.addActionLine(lines, i, this.state.itemTable.matches(itemId, this.state.itemTable.effectFlag));
                    applied = true;
                } else if(this.state.units.stats[i][0] > 0) {
                    lines[3] = this.state.replaceTokens(lines[3], i);
                    this.state.addActionLine(lines, i, this.state.itemTable.matches(itemId, this.state.itemTable.effectFlag));
                    applied = true;
                }
            }
        }

        if(applied) {
            lines[0] = this.state.itemTable.hitText;
            lines[1] = this.state.itemTable.hitSub;
            lines[2] = this.state.itemTable.hitDetail;
            lines[3] = this.state.itemTable.hitDesc;
            lines[3] = this.state.replaceTokens(lines[3], user);
            this.state.addActionLine(lines, user, this.state.itemTable.matches(itemId, this.state.itemTable.effectFlag));
            this.state.clearNewFlags();
        }

        if(applied) {
            this.state.adjustItem(itemId, 1);
        }

    }

    public int performAttack(NpcRef skill, int attacker, int target) {
        String[] lines = new String[4];
        int damage = 0;
        byte critBonus = 0;
        int power = 0;
        int recover = 0;
        if(skill.clearStatus) {
            this.state.units.statusTimers[target][0] = 0;
            this.state.units.statusTimers[target][1] = 0;
            this.state.units.statusTimers[target][3] = 0;
            this.state.units.statusTimers[target][5] = 0;
            this.state.units.statusTimers[target][7] = 0;
            this.state.units.statusTimers[target][9] = 0;
            this.state.units.statusTimers[target][11] = 0;
            this.state.units.statusTimers[target][13] = 0;
        }

        if(skill.hasBonus) {
            critBonus = skill.bonusRate;
        }

        if(skill.hasPower) {
            power = skill.power;
        }

        if(skill.hasRecover) {
            recover = skill.recover;
        }

        if(skill.hasPoison && this.state.chance(skill.chanceA, 100)) {
            int unitId = this.state.units.unitIds[target];
            if(this.state.protos.flags[unitId] == 1) {
                this.state.showFloatText(target, "(免疫晕眩)", -8428800);
            } else {
                this.state.units.statusTimers[target][1] = skill.statusValue;
                this.state.units.statusAmounts[target][1] = 0;
                this.state.showFloatText(target, "(晕眩)", -8428800);
            }
        }

        if(skill.hasDebuff && this.state.chance(skill.chanceB, 100)) {
            this.state.units.statusTimers[target][0] = 5;
            this.state.units.statusAmounts[target][0] = this.state.units.baseStats[target][0] * 3 / 100;
            this.state.showFloatText(target, "(中毒)", -14065664);
        }

        lines[0] = skill.text;
        lines[1] = skill.intText;
        lines[2] = skill.labelText;
        lines[3] = skill.zoneName;
        lines[3] = this.state.replaceTokens(lines[3], attacker);
        boolean critical = false;
        if(lines[0].indexOf(this.state.attributeNames[0]) != -1) {
            int attack = this.state.units.stats[attacker][6] + this.state.units.statusAmounts[attacker][2] + this.state.units.statusAmounts[attacker][3];
            int defense = this.state.units.stats[target][7] + this.state.units.statusAmounts[target][4] + this.state.units.statusAmounts[target][5];
            if(skill.bonusType == 1) {
                attack = this.state.units.stats[attacker][8] + this.state.units.statusAmounts[attacker][6] + this.state.units.statusAmounts[attacker][7];
                defense = this.state.units.stats[target][9] + this.state.units.statusAmounts[target][8] + this.state.units.statusAmounts[target][9];
            }

            if(skill.rangeMode == 0) {
                attack /= 5;
                defense = 0;
            }

            int critRate = critBonus + this.state.units.stats[attacker][12] + this.state.units.statusAmounts[attacker][10] + this.state.units.statusAmounts[attacker][11];
            if(this.state.chance(critRate, 1000)) {
                defense = 0;
                if(skill.rangeMode == 1) {
                    critical = true;
                }
            }

            damage = attack - defense;
            if(skill.rangeMode == 1) {
                damage = -damage;
            }
        }

        return this.state.applyEffects(lines, target, false, damage, power, recover, critical, skill);
    }

    public void applySkillEffects() {
        int actor = this.state.actorIndex;
        int unitId = this.state.units.unitIds[actor];
        int delay = 0;
        this.state.findProto(this.state.protos.dataIds[unitId], this.state.units.stats[actor][13]);
        NpcRef skill = this.state.findNpcRecord(this.state.pendingId);
        this.state.showMessage((new StringBuffer()).append(this.state.protos.names[unitId]).append("使用了").append(skill.name).toString());
        int end = this.state.selectedTarget + 1;
        int start;
        if(skill.targetType == 1) {
            if(this.state.selectedTarget >= this.state.units.playerCount) {
                start = this.state.units.playerCount;
                end = this.state.units.unitIds.length;
            } else {
                start = 0;
                end = this.state.units.playerCount;
            }
        } else {
            start = this.state.selectedTarget;
        }

        short castAnim = this.state.protos.skillIds[unitId];
        this.state.units.protoIds[actor] = castAnim;
        this.state.units.frames[actor] = 1;
        this.state.units.waitTicks[actor] = delay;
        int startTick = delay + (this.state.sprites.frameCounts[castAnim] >> 1);
        this.state.units.maxFrames[actor] = 0;
        this.state.units.frameIndex[actor] = 0;
        short casterFx = skill.linkOne;
        if(casterFx >= 0) {
            int step = this.state.sprites.sizes[casterFx] / this.state.frameDivisor;
            this.state.units.placeIcon(casterFx, startTick, step, this.state.units.colX[actor] + (this.state.sprites.widths[castAnim] - this.state.sprites.widths[casterFx] >> 1), this.state.units.rowY[actor] + (this.state.sprites.heights[castAnim] - this.state.sprites.heights[casterFx] >> 1));
            startTick += this.state.sprites.frameCounts[casterFx] >> 1;
        }

        short screenFx = skill.linkTwo;
        if(screenFx >= 0) {
            int step = this.state.sprites.sizes[screenFx] / this.state.frameDivisor;
            this.state.units.placeIcon(screenFx, startTick, step, this.state.screenWidth - this.state.sprites.widths[screenFx] >> 1, this.state.screenHeight - this.state.sprites.heights[screenFx] >> 1);
        }

        this.state.units.tintMode = skill.tint;

        for(int i = start; i < end; ++i) {
            boolean hit = false;
            if(this.state.units.unitIds[i] >= 0) {
                if(skill.onlyDead) {
                    if(this.state.units.stats[i][0] <= 0) {
                        hit = true;
                    }
                } else if(this.state.units.stats[i][0] > 0) {
                    hit = true;
                }

                if(hit) {
                    int targetUnit = this.state.units.unitIds[i];
                    short hurtAnim = this.state.protos.guardIds[targetUnit];
                    short targetFx = skill.linkThree;
                    if(skill.linkThree >= 0) {
                        int step = this.state.sprites.sizes[targetFx] / this.state.frameDivisor;
                        this.state.units.placeIcon(skill.linkThree, startTick, step, this.state.units.colX[i] + (this.state.sprites.widths[hurtAnim] - this.state.sprites.widths[targetFx] >> 1), this.state.units.rowY[i] + (this.state.sprites.heights[hurtAnim] - this.state.sprites.heights[targetFx] >> 1));
                        startTick += this.state.sprites.frameCounts[targetFx] >> 1;
                    }

                    if(skill.rangeMode == 1) {
                        this.state.units.protoIds[i] = hurtAnim;
                        this.state.units.frames[i] = 1;
                        this.state.units.waitTicks[i] = startTick;
                        this.state.units.maxFrames[i] = 3;
                        this.state.units.frameIndex[i] = 0;
                    }
                }
            }
        }

        this.state.waitTicks = 0;
        this.state.waitLimit = 10;
    }

    public void finishAttack() {
        --this.state.attacksThisTurn;
        int actor = this.state.actorIndex;
        int unitId = this.state.units.unitIds[actor];
        this.state.findProto(this.state.protos.dataIds[unitId], this.state.units.stats[actor][13]);
        NpcRef skill = this.state.findNpcRecord(this.state.pendingId);
        int end = this.state.selectedTarget + 1;
        int start;
        if(skill.targetType == 1) {
            if(this.state.selectedTarget >= this.state.units.playerCount) {
                start = this.state.units.playerCount;
                end = this.state.units.unitIds.length;
            } else {
                start = 0;
                end = this.state.units.playerCount;
            }
        } else {
            start = this.state.selectedTarget;
        }

        String[] lines = new String[4];
        lines[0] = skill.countText;
        lines[1] = skill.soundName;
        lines[2] = skill.queryText;
        lines[3] = skill.resultText;
        lines[3] = this.state.replaceTokens(lines[3], actor);
        this.state.addActionLine(lines, actor);

        for(int i = start; i < end; ++i) {
            boolean hit = false;
            if(this.state.units.unitIds[i] >= 0) {
                if(skill.onlyDead) {
                    if(this.state.units.stats[i][0] <= 0) {
                        hit = true;
                    }
                } else if(this.state.units.stats[i][0] > 0) {
                    hit = true;
                }

                if(hit) {
                    this.performAttack(skill, actor, i);
                }
            }
        }

    }

    public void launchAttack() {
        int actor = this.state.actorIndex;
        int target = this.state.selectedTarget;
        int unitId = this.state.units.unitIds[actor];
        short attackAnim = this.state.protos.attackIds[unitId];
        this.state.showMessage((new StringBuffer()).append(this.state.protos.names[unitId]).append("发起了进攻").toString());
        this.state.units.protoIds[actor] = attackAnim;
        this.state.units.frames[actor] = 1;
        this.state.units.maxFrames[actor] = 3;
        this.state.units.frameIndex[actor] = 0;
        int hitRate = this.state.units.stats[actor][10];
        hitRate -= this.state.units.stats[target][11] + this.state.units.statusAmounts[actor][12] + this.state.units.statusAmounts[actor][13];
        if(this.state.chance(hitRate, 1000)) {
            ++this.state.counterAttacks;
            int targetUnit = this.state.units.unitIds[target];
            short hurtAnim = this.state.protos.guardIds[targetUnit];
            this.state.units.protoIds[target] = hurtAnim;
            this.state.units.frames[target] = 1;
            this.state.units.maxFrames[target] = this.state.attackFrames >> 1;
            this.state.units.maxFrames[target] = 3;
            this.state.units.frameIndex[target] = 0;
        } else {
            this.state.showFloatText(target, "(闪避)");
        }

        this.state.waitTicks = 0;
        this.state.waitLimit = 10;
    }

    public void resolveDodge() {
        --this.state.counterAttacks;
        int actor = this.state.actorIndex;
        int target = this.state.selectedTarget;
        String text = "";
        int attack = this.state.units.stats[actor][6] + this.state.units.statusAmounts[actor][2] + this.state.units.statusAmounts[actor][3];
        int defense = this.state.units.stats[target][7] + this.state.units.statusAmounts[target][4] + this.state.units.statusAmounts[target][5];
        int damage = Math.max(1, attack - defense);
        if(target < this.state.units.playerCount && this.state.units.defended[target]) {
            damage /= 2;
        }

        text = (new StringBuffer()).append(damage).append("").toString();
        int critRate = this.state.units.stats[actor][12] + this.state.units.statusAmounts[actor][10] + this.state.units.statusAmounts[actor][11];
        if(this.state.chance(critRate, 1000)) {
            // a critical hit ignores defense
            damage = Math.max(1, attack);
            text = (new StringBuffer()).append(this.state.iconTag).append(damage).toString();
        }

        this.state.units.stats[target][0] = Math.max(0, this.state.units.stats[target][0] - damage);
        this.state.showFloatText(target, text);
    }

    public int parseIntOrZero(String text) {
        int value = 0;

        try {
            value = Integer.parseInt(text);
        } catch (Exception e) {
            // not a number: 0
        }

        return value;
    }

}
