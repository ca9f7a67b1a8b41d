/*
 * Holds one fixed, class-wide catalogue of 89 block definitions, built once in a static
 * initializer, and hands out filtered copies of it. getBlocksListAll returns everything,
 * getBlocksFilterList matches by key substring, and getBlocksList maps an scId to one private
 * predicate that accepts a fixed set of keys. Every predicate applies the same dependency rule: a
 * dependencyType of 0 accepts any bean, and any other value accepts only beans whose
 * blockDependencyType equals it. Results keep the catalogue's insertion order, and no method adds
 * to or removes from the catalogue after class loading.
 */
package com.lanvalio.sketch.manager;

import com.lanvalio.sketch.define.BlockDefineBean;

import java.util.ArrayList;
import java.util.Iterator;

public class BlockHelperManager {
    /**
     * Static, so every instance shares the same list; it is filled in declaration order by the
     * static block below, and that order is the order of every returned list.
     */
    private static ArrayList<BlockDefineBean> blockList = new ArrayList<>();

    /**
     * Nothing to set up, because all state is the static catalogue, so any instance behaves the
     * same as any other.
     */
    public BlockHelperManager() {
    }

    static {
        // Each key is added exactly once, so every predicate below can match a given key at most
        // one time; the sequence here, not any sorting of keys, fixes result order.
        blockList.add(new BlockDefineBean("0W00"));
        blockList.add(new BlockDefineBean("1V00"));
        blockList.add(new BlockDefineBean("1V01"));
        blockList.add(new BlockDefineBean("1V02"));
        blockList.add(new BlockDefineBean("1V03"));
        blockList.add(new BlockDefineBean("1V04"));
        blockList.add(new BlockDefineBean("1V05"));
        blockList.add(new BlockDefineBean("1V06"));
        blockList.add(new BlockDefineBean("2L00"));
        blockList.add(new BlockDefineBean("2L01"));
        blockList.add(new BlockDefineBean("2L02"));
        blockList.add(new BlockDefineBean("2L03"));
        blockList.add(new BlockDefineBean("2L04"));
        blockList.add(new BlockDefineBean("2L05"));
        blockList.add(new BlockDefineBean("2L06"));
        blockList.add(new BlockDefineBean("2L07"));
        blockList.add(new BlockDefineBean("3C01"));
        blockList.add(new BlockDefineBean("3C02"));
        blockList.add(new BlockDefineBean("3C03"));
        blockList.add(new BlockDefineBean("3C04"));
        blockList.add(new BlockDefineBean("3C05"));
        blockList.add(new BlockDefineBean("4O00"));
        blockList.add(new BlockDefineBean("4O01"));
        blockList.add(new BlockDefineBean("4O02"));
        blockList.add(new BlockDefineBean("4O03"));
        blockList.add(new BlockDefineBean("4O04"));
        blockList.add(new BlockDefineBean("4O05"));
        blockList.add(new BlockDefineBean("4O06"));
        blockList.add(new BlockDefineBean("4O07"));
        blockList.add(new BlockDefineBean("4O08"));
        blockList.add(new BlockDefineBean("4O09"));
        blockList.add(new BlockDefineBean("4O10"));
        blockList.add(new BlockDefineBean("4O11"));
        blockList.add(new BlockDefineBean("4O12"));
        blockList.add(new BlockDefineBean("4O13"));
        blockList.add(new BlockDefineBean("4O14"));
        blockList.add(new BlockDefineBean("4O15"));
        blockList.add(new BlockDefineBean("4O16"));
        blockList.add(new BlockDefineBean("4O17"));
        blockList.add(new BlockDefineBean("4O18"));
        blockList.add(new BlockDefineBean("4O19"));
        blockList.add(new BlockDefineBean("4O20"));
        blockList.add(new BlockDefineBean("4O22"));
        blockList.add(new BlockDefineBean("5F000"));
        blockList.add(new BlockDefineBean("5F001"));
        blockList.add(new BlockDefineBean("5F002"));
        blockList.add(new BlockDefineBean("5F003"));
        blockList.add(new BlockDefineBean("5F004"));
        blockList.add(new BlockDefineBean("5F005"));
        blockList.add(new BlockDefineBean("5F006"));
        blockList.add(new BlockDefineBean("5F007"));
        blockList.add(new BlockDefineBean("5F010"));
        blockList.add(new BlockDefineBean("5F060"));
        blockList.add(new BlockDefineBean("5F100"));
        blockList.add(new BlockDefineBean("5F101"));
        blockList.add(new BlockDefineBean("5F102"));
        blockList.add(new BlockDefineBean("5F103"));
        blockList.add(new BlockDefineBean("5F104"));
        blockList.add(new BlockDefineBean("5F105"));
        blockList.add(new BlockDefineBean("5F106"));
        blockList.add(new BlockDefineBean("5F201"));
        blockList.add(new BlockDefineBean("5F202"));
        blockList.add(new BlockDefineBean("5F203"));
        blockList.add(new BlockDefineBean("5F230"));
        blockList.add(new BlockDefineBean("5F231"));
        blockList.add(new BlockDefineBean("5F232"));
        blockList.add(new BlockDefineBean("5F233"));
        blockList.add(new BlockDefineBean("5F234"));
        blockList.add(new BlockDefineBean("5F300"));
        blockList.add(new BlockDefineBean("5F301"));
        blockList.add(new BlockDefineBean("5F400"));
        blockList.add(new BlockDefineBean("5F401"));
        blockList.add(new BlockDefineBean("5F403"));
        blockList.add(new BlockDefineBean("5F402"));
        blockList.add(new BlockDefineBean("5F504"));
        blockList.add(new BlockDefineBean("5F505"));
        blockList.add(new BlockDefineBean("5F600"));
        blockList.add(new BlockDefineBean("5F601"));
        blockList.add(new BlockDefineBean("5F602"));
        blockList.add(new BlockDefineBean("5F603"));
        blockList.add(new BlockDefineBean("5F604"));
        blockList.add(new BlockDefineBean("5F605"));
        blockList.add(new BlockDefineBean("4O921"));
        blockList.add(new BlockDefineBean("5F994"));
        blockList.add(new BlockDefineBean("5F995"));
        blockList.add(new BlockDefineBean("5F996"));
        blockList.add(new BlockDefineBean("5F997"));
        blockList.add(new BlockDefineBean("5F998"));
        blockList.add(new BlockDefineBean("5F999"));
    }

    /**
     * ArrayList.clone copies the list but not the beans, so callers may add, drop or reorder
     * entries without touching the catalogue, while edits to a bean's fields are seen everywhere.
     * The raw cast is needed because clone returns Object.
     */
    public ArrayList<BlockDefineBean> getBlocksListAll() {
        return (ArrayList) blockList.clone();
    }

    /**
     * Case-sensitive test that always builds a fresh list: an empty keyword matches all 89 beans,
     * and a null keyword throws from String.contains.
     */
    public ArrayList<BlockDefineBean> getBlocksFilterList(String keyword) {
        ArrayList<BlockDefineBean> blockFilterList = new ArrayList<>();
        Iterator<BlockDefineBean> iterator = blockList.iterator();

        while (iterator.hasNext()) {
            BlockDefineBean blockDefineBean = iterator.next();
            // contains rather than equals, so "5F00" matches 5F000 through 5F007 but not 5F010.
            if (blockDefineBean.blockKey.contains(keyword)) {
                blockFilterList.add(blockDefineBean);
            }
        }

        return blockFilterList;
    }

    /**
     * Walks the catalogue once and, for each bean, asks the predicate chosen by scId; an scId not
     * listed in the switch adds nothing and yields an empty list. Example: scId "101" with
     * dependencyType 0 returns the beans for 3C04, 4O14, 5F003 and 5F007 in that order.
     */
    public ArrayList<BlockDefineBean> getBlocksList(String scId, int dependencyType) {
        ArrayList<BlockDefineBean> blockScList = new ArrayList<>();
        Iterator<BlockDefineBean> iterator = blockList.iterator();

        while (iterator.hasNext()) {
            BlockDefineBean blockDefineBean = iterator.next();
            // The scId string is compared again for each of the 89 beans, which gives the same
            // outcome as choosing the predicate once; a null scId throws NullPointerException
            // here.
            switch (scId) {
                case "101":
                    if (wantToastBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "102":
                    if (wantRpsBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "103":
                    if (wantBaseBallBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "104":
                    if (wantCalcBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "105":
                    if (wantMemoBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "107":
                    if (wantSpeedClickBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "108":
                    if (wantPairPicBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "109":
                    if (wantGetTimeBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "110":
                    if (wantFamCallBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "111":
                    if (wantWebBroswerBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "112":
                    if (wantWhoamiBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                case "113":
                    if (wantDiceBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
                    break;

                // As the last case, falling out of the switch ends this iteration just as a break
                // would.
                case "114":
                    if (wantLottoBlock(blockDefineBean, dependencyType)) {
                        blockScList.add(blockDefineBean);
                    }
            }
        }

        return blockScList;
    }

    /**
     * Accepts only 3C04, 4O14, 5F003 and 5F007; every other key falls to default and is rejected
     * without looking at dependencyType.
     */
    private boolean wantToastBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "3C04":
            case "4O14":
            case "5F003":
            case "5F007":
                // A non-zero dependencyType that differs from the bean's own type breaks out with
                // result still false; otherwise result becomes true. Example: dependencyType 0
                // skips the test and accepts, while dependencyType 2 accepts only a bean whose
                // blockDependencyType is also 2.
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts six keys, 1V02, 4O14, 5F003, 5F100, 5F101 and 5F105, under the same dependency guard
     * as wantToastBlock; since each key occurs once in the catalogue, at most six beans come back
     * for scId "111".
     */
    private boolean wantWebBroswerBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "1V02":
            case "4O14":
            case "5F003":
            case "5F100":
            case "5F101":
            case "5F105":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts the four keys 1V02, 5F100, 5F101 and 5F105, which is the set of wantWebBroswerBlock
     * without 4O14 and 5F003; the dependency guard is the same.
     */
    private boolean wantFamCallBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "1V02":
            case "5F100":
            case "5F101":
            case "5F105":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts eight keys, 3C04, 3C05, 4O02, 4O03, 4O04, 4O13, 4O19 and 5F002, under the shared
     * dependency guard, so scId "112" returns at most eight beans.
     */
    private boolean wantWhoamiBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "3C04":
            case "3C05":
            case "4O02":
            case "4O03":
            case "4O04":
            case "4O13":
            case "4O19":
            case "5F002":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts 5F002 and 5F230 through 5F233; 5F234 sits next to them in the catalogue but goes to
     * default here and is matched only by wantSpeedClickBlock.
     */
    private boolean wantGetTimeBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "5F002":
            case "5F230":
            case "5F231":
            case "5F232":
            case "5F233":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts eight keys, 5F102 to 5F106 and 5F201 to 5F203; 5F100 and 5F101 fall to default here.
     */
    private boolean wantMemoBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "5F102":
            case "5F103":
            case "5F104":
            case "5F105":
            case "5F106":
            case "5F201":
            case "5F202":
            case "5F203":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts three keys, 1V00, 4O13 and 5F006, the smallest set in this class, so scId "113"
     * returns at most three beans.
     */
    private boolean wantDiceBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "1V00":
            case "4O13":
            case "5F006":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts 3C05, 4O13, 5F002 and 5F006; all four are also accepted by other predicates, so one
     * bean can appear in the lists of several scIds.
     */
    private boolean wantRpsBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "3C05":
            case "4O13":
            case "5F002":
            case "5F006":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts 4O08 to 4O11 plus 4O19 and 4O20; 4O12 through 4O18 go to default and are rejected
     * whatever the dependencyType.
     */
    private boolean wantCalcBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "4O08":
            case "4O09":
            case "4O10":
            case "4O11":
            case "4O19":
            case "4O20":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts 2L00 to 2L04, 2L07 and 4O13; 2L05 and 2L06 are matched by no predicate in this
     * class, so getBlocksList never returns them.
     */
    private boolean wantLottoBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "2L00":
            case "2L01":
            case "2L02":
            case "2L03":
            case "2L04":
            case "2L07":
            case "4O13":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts seven keys, 4O15, 4O16, 4O18, 5F000, 5F001, 5F004 and 5F005; 4O17 goes to default
     * here and is matched only by wantPairPicBlock.
     */
    private boolean wantBaseBallBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "4O15":
            case "4O16":
            case "4O18":
            case "5F000":
            case "5F001":
            case "5F004":
            case "5F005":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts 2L00, 2L01, 2L03, 2L04, 2L07, 3C01 and 5F234; unlike wantLottoBlock and
     * wantPairPicBlock it leaves out 2L02.
     */
    private boolean wantSpeedClickBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "2L00":
            case "2L01":
            case "2L03":
            case "2L04":
            case "2L07":
            case "3C01":
            case "5F234":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Accepts the same 2L keys as wantLottoBlock, 2L00 to 2L04 and 2L07, but with 4O17 in place of
     * 4O13, under the same dependency guard.
     */
    private boolean wantPairPicBlock(BlockDefineBean blockDefineBean, int dependencyType) {
        boolean result = false;
        switch (blockDefineBean.blockKey) {
            case "2L00":
            case "2L01":
            case "2L02":
            case "2L03":
            case "2L04":
            case "2L07":
            case "4O17":
                if (dependencyType != 0 && dependencyType != blockDefineBean.blockDependencyType) {
                    break;
                }

                result = true;
                break;

            default:
                break;
        }

        return result;
    }
}
