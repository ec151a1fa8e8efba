-- Schema of the stand-in database (MariaDB) for the suite's connections: ESMS and ERMS (one
-- database, the code mixes them), notes, video, underway/Underway, images, photos and the CASINO
-- tables. Load it in MariaDB's default sql_mode (mariadb echo < schema.sql); the programs connect
-- with sql_mode=ORACLE (see the databases file), so that their SQL runs as written.
-- Table names are spelt as the code's SQL spells them (table names are case-sensitive here).

-- ---------------------------------------------------------------- ESMS
create table cruises (
    cruise_id          int primary key,
    cruise_label       varchar(32),
    vessel_id          int,
    cruise_description varchar(256),
    cruise_start       datetime,
    cruise_end         datetime
);

create table surveys (
    survey_id       int primary key,
    cruise_id       int,
    survey_label    varchar(32),
    survey_start    datetime,
    survey_end      datetime,
    survey_timezone datetime
);

create table caches (
    cache_id       int primary key,
    cache_label    varchar(32),
    cache_path     varchar(256),
    cache_priority int,
    cache_type     int
);

create table storage_locations (
    storage_id            int primary key,
    storage_file_name     varchar(256),
    cache_id              int,
    storage_cache_status  int,
    cruise_id             int,
    media_id              int,
    storage_creation      datetime,
    storage_media_volume  int,
    storage_previous_id   int,
    storage_revision      int,
    storage_size          int,
    storage_size_on_media int,
    storage_compression   int
);

create table sub_surveys (
    sub_survey_id           int primary key,
    survey_id               int,
    sub_survey_data_type    int,
    sub_survey_data_channel int,
    inst_id                 int,
    storage_id              int,
    sub_survey_count        int,
    sub_survey_attribute1   int,
    sub_survey_attribute2   int,
    sub_survey_start        datetime,
    sub_survey_end          datetime
);

create table frequencies (
    frequency_id  int primary key,
    frequency_khz double
);

create table class_worksheets (
    cw_id           int primary key,
    survey_id       int,
    cw_label        varchar(32),
    cw_description  varchar(256),
    cw_start        datetime,
    cw_end          datetime,
    cw_file_name    varchar(256),
    cw_type         int,
    cw_inst_id      int,
    cw_data_channel int
);

-- ---------------------------------------------------------------- ERMS
create sequence run_sequence start with 1 increment by 1;
create sequence layer_sequence start with 1 increment by 1;

create table runs (
    run_id          int primary key,
    run_date        datetime,
    run_cw_id       int,
    run_user        varchar(64),
    run_program     varchar(256),
    run_description varchar(256),
    run_purpose     varchar(1024),
    run_comments    varchar(1024)
);

create table parameters (
    run_id    int,
    parameter varchar(64),
    value     double,
    text      varchar(256)
);

-- defined_layers is searched by layer_type (Layer) and read by label_type (DefinedLayer).
create table defined_layers (
    dlayer_id    int primary key,
    label_type   varchar(32),
    layer_type   varchar(32),
    layer_start  double,
    layer_end    double,
    pulse_offset double,
    frequency    int,
    indice_name  varchar(64),
    description  varchar(256),
    comments     varchar(512)
);

create table layers (
    layer_id     int primary key,
    run_id       int,
    label        varchar(64),
    code         varchar(32),
    layer_start  double,
    layer_end    double,
    pulse_offset double,
    sublayers    int,
    `offset`     double,
    dlayer_id    int,
    quality      int
);

create table intervals (
    run_id      int,
    interval_id int,
    time        datetime,
    latitude    double,
    longitude   double,
    vessel_log  double,
    gps_log     double,
    depth       double,
    mean_depth  double,
    tb_depth    double,
    quality     int,
    primary key (run_id, interval_id)
);

create table indices (
    layer_id    int,
    interval_id int,
    sub_layer   int,
    sa          double,
    sa_         double,
    std_dev     double,
    mean_depth  double,
    mean_height double,
    pixels      int,
    pings       int,
    quality     int
);

create table worksheet_frequency (
    worksheet    int,
    frequency_id int
);

-- Run.save writes run_date through Oracle's to_date(text, format).
create function to_date(s varchar(64), f varchar(64)) returns datetime deterministic
    return str_to_date(s,
        replace(replace(replace(replace(replace(replace(upper(f),
            'HH24', '%H'), 'YYYY', '%Y'), 'MM', '%m'), 'DD', '%d'), 'MI', '%i'), 'SS', '%s'));

-- ---------------------------------------------------------------- notes (AnnotationLoader)
create table notes (
    id        varchar(15),
    name      varchar(32),
    latitude  decimal(10,6),
    longitude decimal(10,6),
    start     datetime,
    finish    datetime,
    label     varchar(32),
    symbol    varchar(256),
    colour    decimal(10,0),
    comments  varchar(512)
);

create table notes_POINTS (
    id        varchar(15),
    seq_no    decimal(4),
    latitude  decimal(10,6),
    longitude decimal(10,6)
);

-- The detail columns that AnnotationLoader's main gives each note: a text, a number and a date.
create table notes_DETAILS (
    id     varchar(15),
    string varchar(256),
    numb   double,
    date   datetime
);

-- ---------------------------------------------------------------- images (ImageLoader)
create table images (
    name  varchar(64),
    path  varchar(256),
    west  double,
    east  double,
    south double,
    north double
);

-- ---------------------------------------------------------------- video: biology
create table stations (
    station   varchar(10),
    voyage    varchar(6),
    operation int,
    clong     double,
    clat      double,
    slong     double,
    slat      double,
    elong     double,
    elat      double,
    gear      varchar(4)
);

create table catch (
    station varchar(8),
    species int,
    fu2_seq char(1),
    biomass double
);

create table species (
    species int,
    name    varchar(50),
    fu1     varchar(8),
    fu2     int,
    fu2_seq char(1),
    phylum  varchar(50),
    path    varchar(256)
);

create table fu (
    fu        int,
    fu_seq    varchar(8),
    substrate varchar(64),
    habitat   varchar(64),
    feeding   varchar(64)
);

-- ---------------------------------------------------------------- video: operations and scores
create table operations (
    operation_id int primary key,
    transect     varchar(50)
);

create table video_scores (
    operation_id  int,
    camera        int,
    counter       time,
    `UTC_time`    datetime,
    substratum    int,
    geomorphology int,
    fauna         int,
    abundance     int,
    note          varchar(510),
    camera_lat    double,
    camera_lon    double,
    camera_depth  double
);

-- OperationLoader: the lower-case layout of OPERATION_LOG (picked when a row has
-- deployment_start_lat).
create table OPERATION_LOG (
    voyage_id            varchar(16),
    operation_no         int,
    operation_type       varchar(16),
    operation_start      datetime,
    operation_start_lat  double,
    operation_start_lon  double,
    operation_end        datetime,
    operation_end_lat    double,
    operation_end_lon    double,
    deployment_start     datetime,
    deployment_start_lat double,
    deployment_start_lon double,
    deployment_end       datetime,
    deployment_end_lat   double,
    deployment_end_lon   double,
    operation_comments   varchar(512),
    utc_offset           double,
    gear_time_lag        double,
    cloud_cover          double,
    sea_direction        double,
    sea_state            double,
    wind_direction       double,
    wind_force           double,
    precipitation        double,
    bottom_type          double,
    bottom_slope         double,
    operation_name       varchar(64),
    location_selection   varchar(64),
    transect_name        varchar(64),
    transect_position    varchar(64),
    gear_operator        varchar(64),
    data_recorder        varchar(64)
);

-- PhotoLoader: the default photos table, columns as in its CSV export.
create table photos (
    name         varchar(64),
    path         varchar(256),
    longitude    double,
    latitude     double,
    time         datetime,
    operation_id int,
    attributes   varchar(256),
    description  varchar(512)
);

-- ---------------------------------------------------------------- underway (UnderwayLoader)
create table UNDERWAY_DATA (
    local_time      datetime,
    GPS_time        datetime,
    gps_lat         double,
    gps_lon         double,
    gps_mode        double,
    gps_pdop        double,
    gps_speed_og    double,
    gps_speed_ow    double,
    gps_course_og   double,
    gps_heading     double,
    ek_sea_depth    double,
    dt_air_temp     double,
    dt_water_temp   double,
    dt_wind_speed   double,
    dt_wind_dir     double,
    dt_light        double,
    ts_salinity     double,
    ts_water_temp   double,
    ts_conductivity double,
    ts_fluorescence double
);

-- ---------------------------------------------------------------- CASINO
-- One row per cruise; dates are text dd/MM/yy. Each cruise has its own tables
-- t_cruiseevent<FullName> and t_parameter<FullName>, made with the cruise's data.
create table t_cruise (
    FullName      varchar(64),
    DepartureDate varchar(10),
    ArrivalDate   varchar(10)
);

-- ---------------------------------------------------------------- video: clips (VideoClip)
-- One row per clip file of a video operation's camera, covering a span of the tape counter that
-- video_scores.counter is recorded against; clip is the file's path, looked up under the system
-- property clip_prefix where it is relative or not found as stored.
create table video_clips (
    operation_id  int,
    camera        int,
    clip          varchar(256),
    counter_start time,
    counter_end   time
);
