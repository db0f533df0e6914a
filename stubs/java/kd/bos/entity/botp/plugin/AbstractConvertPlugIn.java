/*
 * Stand-in for the platform's AbstractConvertPlugIn: the base of conversion (push) plug-ins. The
 * host names the source and target entities, calls beforeBuildRowCondition with the selected
 * source bills, afterBuildQueryParemeter once the source query is built, and afterConvert with the
 * target bills it built.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType srcMainType;

    private MainEntityType tgtMainType;

    /**
     * The host's part: the conversion pushes bills of srcEntity to bills of tgtEntity.
     */
    public void setConvertEntities(String srcEntity, String tgtEntity) {
        srcMainType = EntityMetadataCache.getDataEntityType(srcEntity);
        tgtMainType = EntityMetadataCache.getDataEntityType(tgtEntity);
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
